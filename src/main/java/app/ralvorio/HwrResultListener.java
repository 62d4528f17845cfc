/*
 * Receives handwriting recognition callbacks and, while holding the plugin's lock, stores text and
 * status into AcquireHWPlugin through its static accessors. Results and pauses set status 1 and
 * may show the text; errors set status 4 and keep the message as pending text. Each path can move
 * the plugin to STATE_EXITING, and the plugin is deactivated at once only while the pen is up.
 */
package app.ralvorio;

import com.belravan.event.HWRListener;

final class HwrResultListener implements HWRListener {

	private HwrResultListener(AcquireHWPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * A final result ends acquisition only when double tap is allowed and the stroke was accepted.
	 */
	public void hwrResult(long timestamp, String result) {
		Log.debug("AcquireHWPlugin", "hwrResult", (new StringBuffer()).append("result[").append(result.length()).append("]=").append(result).toString());
		synchronized (AcquireHWPlugin.getLock(plugin)) {
			AcquireHWPlugin.storeResultText(plugin, result);
			AcquireHWPlugin.storeResultStatus(plugin, 1);
			if (AcquireHWPlugin.isFilterEnabled(plugin))
				AcquireHWPlugin.showResultFor(plugin, result);
			if (AcquireHWPlugin.isDoubleTapAllowed(plugin) && AcquireHWPlugin.isStrokeAccepted(plugin)) {
				AcquireHWPlugin.changeState(plugin, AcquireHWPlugin.STATE_EXITING);
				if (!AcquireHWPlugin.isPenDown(plugin))
					plugin.deactivate();
			}
		}
	}

	/**
	 * Also stores the text's bounding box; unlike hwrResult, a pause ends acquisition unless
	 * double tap is allowed while the stroke is neither accepted nor deferred.
	 */
	public void hwrUserPause(long timestamp, String result) {
		Log.debug("AcquireHWPlugin", "hwrUserPause", (new StringBuffer()).append("result[").append(result.length()).append("]=").append(result).toString());
		synchronized (AcquireHWPlugin.getLock(plugin)) {
			AcquireHWPlugin.storeResultText(plugin, result);
			AcquireHWPlugin.storeRegionBounds(plugin, AcquireHWPlugin.getIcrContext(plugin).getTextBoundingBox());
			AcquireHWPlugin.storeResultStatus(plugin, 1);
			if (AcquireHWPlugin.isFilterEnabled(plugin))
				AcquireHWPlugin.showResultFor(plugin, result);
			if (!AcquireHWPlugin.isDoubleTapAllowed(plugin) || AcquireHWPlugin.isStrokeAccepted(plugin) || AcquireHWPlugin.isDeferred(plugin)) {
				AcquireHWPlugin.changeState(plugin, AcquireHWPlugin.STATE_EXITING);
				if (!AcquireHWPlugin.isPenDown(plugin))
					plugin.deactivate();
			}
		}
	}

	/**
	 * An error always ends acquisition.
	 */
	public void hwrError(long timestamp, String error) {
		Log.error("AcquireHWPlugin$MyHWRListener", "hwrError", (new StringBuffer()).append("[").append(timestamp).append("]: ").append(error).toString());
		synchronized (AcquireHWPlugin.getLock(plugin)) {
			AcquireHWPlugin.storeResultStatus(plugin, 4);
			AcquireHWPlugin.storePendingText(plugin, error);
			AcquireHWPlugin.changeState(plugin, AcquireHWPlugin.STATE_EXITING);
			if (!AcquireHWPlugin.isPenDown(plugin))
				plugin.deactivate();
		}
	}

	public void hwrCrossingOut(long timestamp, String s) {
	}

	private final AcquireHWPlugin plugin;

	/**
	 * The marker argument is ignored.
	 */
	HwrResultListener(AcquireHWPlugin plugin, Marker marker) {
		this(plugin);
	}
}
