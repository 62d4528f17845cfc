/* Stand-in for the pen runtime's paper API (no registry serves it). */
package com.belravan.afp;

/**
 * A page address packs notebook (bits 24-39), copy (bits 12-23) and page (low 8 bits); its text
 * form is "0x" and the hex digits.
 */
public class PageAddress {
    private PageAddress() {
    }

    public static long make(int notebook, int copy, int page) {
        return ((long) notebook << 24) | ((long) copy << 12) | (page & 0xff);
    }

    static int getNotebook(long address) {
        return (int) (address >> 24) & 0xffff;
    }

    public static PageInstance getPageInstance(long address) {
        return address < 0 ? null : new PageInstance(address);
    }

    public static String toString(long address) {
        return "0x" + Long.toHexString(address);
    }

    /** Gives -1 for text that is not a page address. */
    public static long toPageAddress(String s) {
        if (s == null || !s.startsWith("0x")) {
            return -1;
        }
        try {
            return Long.parseLong(s.substring(2), 16);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
