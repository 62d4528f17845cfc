/* Stand-in for the pen runtime's text and resource API (no registry serves it). */
package com.belravan.i18n;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Formatter {
    private static final Formatter instance = new Formatter();

    public static Formatter getFormatter() {
        return instance;
    }

    /** Style 0 gives minutes, any other style seconds too. */
    public String formatDateTime(Calendar cal, int style) {
        String pattern = style == 0 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }
}
