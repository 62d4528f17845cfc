/*
 * Moves a replay session to one clip and starts playback at an absolute jump time, going back to
 * the saved play state if the clip will not play there. It works only through static ReplaySession
 * helpers and writes the session's annotation and playState fields directly.
 */
package app.ralvorio;

class ClipJumpTask implements Runnable {
  private final int savedState;

  private final long jumpTime;

  private final AudioClip cue;
  private final ReplaySession session;

  ClipJumpTask(ReplaySession session, AudioClip cue,
               long jumpTime, int savedState) {
    this.session = session;
    this.cue = cue;
    this.jumpTime = jumpTime;
    this.savedState = savedState;
  }

  public void run() {
    ReplaySession.setClip(session, cue);
    // The jump time is made relative to the clip: a jump to 5000 in a clip starting at 3000 gives
    // 2000. With several clips, that clip's time offset is added, so the bookmark time counts from
    // the start of the whole session.
    long seekTime = jumpTime - ReplaySession.getClip(session).getStart();
    if (ReplaySession.getClips(session).size() > 1) {
      seekTime += ReplaySession.clipTime(session, ReplaySession.getClip(session));
    }
    ReplaySession.sendBookmarks(session, seekTime);
    // Play the clip set above from the jump time
    if (ReplaySession.getClip(session).playAtTime(jumpTime)) {
      ReplaySession.restartPlayback(session, false);
      if (session.replay.isVersion03()) {
        // Cleared so that the gridless annotation is set up again
        session.annotation = null;
        ReplaySession.logStatic("stopAndPlayClipAt",
                                "Reinitializing gridless annotation entry due to jump");
      }
      // continue in ACTIVE state
      session.playState = 2;

      Log.debug("Session", "stopAndPlayClipAt", "Setting state to ACTIVE");
    } else {
      // Restore previous state
      session.playState = savedState;
      Log.debug("Session", "stopAndPlayClipAt",
                "Restored old state=" + session.playState);
      // The state is restored before resetState runs, so the reset starts from the state saved
      // before the jump.
      ReplaySession.resetState(session);
    }
  }
}
