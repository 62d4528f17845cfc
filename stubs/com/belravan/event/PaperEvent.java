/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.PageInstance;
import com.belravan.ralvorio.Region;

public class PaperEvent extends RalvorioEvent {
    private final Region region;
    private final PageInstance page;

    public PaperEvent(int id, long time, Region region, PageInstance page) {
        super(id, time);
        this.region = region;
        this.page = page;
    }

    public Region getRegion() {
        return region;
    }

    public PageInstance getPageInstance() {
        return page;
    }
}
