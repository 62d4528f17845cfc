package app.ralvorio;

import com.belravan.util.TapAndHoldGesture;

/**
 * Each tick seeks back further; the jump starts at 10000 ms and grows by the elapsed time up to
 * 2000 ms, then by 5000 ms per tick up to 10000 ms.
 */
class RewindGesture extends TapAndHoldGesture {

  private long speedJump;
  private final PaperReplayListener control;

  RewindGesture(PaperReplayListener control) {
    this.control = control;
  }

  protected boolean handleTick(long elapsedTime) {
    if (elapsedTime <= 2000) {
      speedJump += elapsedTime;
    } else if (elapsedTime <= 10000) {
      speedJump += 5000;
    }
    long mediaDuration = PaperReplayListener.getReplay(control).rewind(speedJump);
    Log.info("Control", "<init>.TapAndHoldGesture.handleTick", "Speed Jump <- " + speedJump + " mediaDuration=" + mediaDuration);
    // Returning true once the seek result is 500 or below.
    return mediaDuration <= 500;
  }

  protected void init() {
    speedJump = 10000;
  }
}
