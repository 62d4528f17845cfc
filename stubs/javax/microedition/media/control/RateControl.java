/* Stand-in for the pen's media API (JSR-135 shape; no registry serves it). */
package javax.microedition.media.control;

/** Rates are in thousandths of a percent: 100000 is normal speed. */
import javax.microedition.media.Control;

public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    int getRate();

    int setRate(int millirate);
}
