/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

public class StrokeEvent extends PaperEvent {
    public StrokeEvent(long time, Region region, PageInstance page) {
        super(104, time, region, page);
    }
}
