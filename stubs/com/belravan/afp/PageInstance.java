/* Stand-in for the pen runtime's paper API (no registry serves it). */
package com.belravan.afp;

/** One page of one copy of a notebook, 4000 x 5000 units. */
public class PageInstance {
    private final long address;

    public PageInstance(long address) {
        this.address = address;
    }

    public long getPageAddress() {
        return address;
    }

    public Document getDocument() {
        return new Document(Long.toHexString(PageAddress.getNotebook(address)));
    }

    public int getCopy() {
        return (int) (address >> 12) & 0xfff;
    }

    public int getPage() {
        return (int) address & 0xff;
    }

    public int getPageWidth() {
        return 4000;
    }

    public int getPageHeight() {
        return 5000;
    }

    public boolean equals(Object o) {
        return o instanceof PageInstance && ((PageInstance) o).address == address;
    }

    public int hashCode() {
        return (int) (address ^ (address >>> 32));
    }

    public String toString() {
        return PageAddress.toString(address);
    }
}
