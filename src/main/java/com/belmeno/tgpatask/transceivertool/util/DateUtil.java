/*
 * Formats the current time with a caller-given SimpleDateFormat pattern in the English locale;
 * DatePattern supplies a date-time pattern string.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public enum DatePattern {

        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private String format;

        private DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return this.format;
        }
    }

    public static String getCurrentTime(String format) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // English locale keeps month and day names the same on every device.
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);
        return df.format(new Date());
    }
}
