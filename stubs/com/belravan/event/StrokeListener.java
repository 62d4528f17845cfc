/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

public interface StrokeListener {
    void strokeCreated(long time, Region region, PageInstance page);
}
