package app.ralvorio;

import com.belravan.util.TapAndHoldGesture;

/**
 * Calls the replay action once the region has been held for the activation interval.
 */
class ReplayHoldGesture extends TapAndHoldGesture {

	private final PaperReplayListener control;

	ReplayHoldGesture(PaperReplayListener control) {
		this.control = control;
	}

	/**
	 * Called when the region has been held for the activation interval.
	 */
	protected boolean handleTick(long elapsedTime) {
    	PaperReplayListener.getReplay(control).activateDeleteSessionPlugin();
        return true;
	}

}
