package app.ralvorio;

import com.belravan.util.InactivityTimer;

/**
 * Notifies the speed controller when no speed input arrived within the timeout.
 */
class SpeedInactivityTimer extends InactivityTimer {

	private final SpeedController speedController;

	SpeedInactivityTimer(SpeedController speedController) {
		this.speedController = speedController;
	}

	protected void notifyNoActivity() {
		speedController.onTimeout();
	}

}
