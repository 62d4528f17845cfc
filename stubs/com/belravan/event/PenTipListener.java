/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

public interface PenTipListener {
    void penDown(long time, Region region, PageInstance page);

    void penUp(long time, Region region, PageInstance page);

    void singleTap(long time, int x, int y);

    void doubleTap(long time, int x, int y);
}
