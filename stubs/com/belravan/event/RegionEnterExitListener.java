/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

public interface RegionEnterExitListener {
    void regionEnter(long time, Region region, PageInstance page);

    void regionExit(long time, Region region, PageInstance page);
}
