/* Stand-in for the pen runtime's event API (no registry serves it). */
package com.belravan.event;

import com.belravan.afp.Document;
import com.belravan.afp.PageInstance;

public interface PaperListener {
    void onNewPage(PageInstance page);

    void onNewDocument(Document document, int copy);
}
