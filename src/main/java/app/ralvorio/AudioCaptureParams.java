package app.ralvorio;

import com.belravan.configuration.SystemConfig;

/**
 * The <code>AudioCaptureParams</code> is a container for audio capture
 * configuration data temporarily held in memory, read from the system
 * configuration when the object is created.
 */
class AudioCaptureParams {
  /**
   * The audio bit rate.
   */
  int bitrate;

  /**
   * The audio sensitivity.
   * <p>
   * Index into the sensitivity names: 0 low, 1 high, 2 auto.
   */
  int sensitivity;

  // The microphone sensitivity names
  private static final String[] SENSITIVITY_NAMES =
    { "low", "high", "auto" };

  /**
   * Create a new object
   */
  public AudioCaptureParams(SystemConfig sysConfig) {
    // Read the current parameters
    bitrate = sysConfig.getAudioBitrate();
    sensitivity = sysConfig.getMicSensitivity();

    // Fall back to "auto" for an unsupported mic level
    if (sensitivity < 0 || sensitivity >= SENSITIVITY_NAMES.length) {
      // Out-of-range values are replaced with index 2, so toString can index the names array
      // without bounds errors.
      sensitivity = 2;
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("capture://audio");
    buf.append('?');
    buf.append("compression_bitrate=")
      .append(bitrate)
      .append('&');
    buf.append("sensitivity=").append(SENSITIVITY_NAMES[sensitivity]);
    return(buf.toString());
  }
}
