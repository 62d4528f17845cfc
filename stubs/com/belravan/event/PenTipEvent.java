/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

/** Ids: 100 pen down, 101 pen up, 102 single tap, 103 double tap. */
public class PenTipEvent extends PaperEvent {
    public PenTipEvent(int id, long time, Region region, PageInstance page) {
        super(id, time, region, page);
    }
}
