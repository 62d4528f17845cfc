/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

public interface HWRListener {
    void hwrResult(long time, String result);

    void hwrUserPause(long time, String result);

    void hwrError(long time, String error);

    void hwrCrossingOut(long time, String s);
}
