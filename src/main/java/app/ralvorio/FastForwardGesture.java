/*
 * Tap-and-hold gesture that fast-forwards the listener's replay on each tick by a jump that init
 * resets to 10000 ms.
 */
package app.ralvorio;

import com.belravan.util.TapAndHoldGesture;

class FastForwardGesture extends TapAndHoldGesture {

  private long speedJump;
  private final PaperReplayListener control;

  FastForwardGesture(PaperReplayListener control) {
    this.control = control;
  }

  protected boolean handleTick(long elapsedTime) {
    // From 4000 to 10000 ms held, each tick grows the jump by 5000 ms (10000, 15000, 20000...).
    if (4000 <= elapsedTime && elapsedTime <= 10000) {
      speedJump += 5000;
    }
    long mediaDuration = PaperReplayListener.getReplay(control).fastForward(speedJump);
    Log.info("Control", "<init>", "Speed Jump -> " + speedJump + " mediaDuration=" + mediaDuration);
    // A negative result from the forward jump ends the gesture.
    return mediaDuration < 0;
  }

  protected void init() {
    speedJump = 10000;
  }


}
