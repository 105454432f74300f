/*
 * Each factory asks commons-lang3 for a formatter for the pattern and wraps it. format and parse
 * pass straight through, so the output, and the ParseException thrown for unreadable input, come
 * from the library.
 */
package com.jalvivia.yards.data.time;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Thread-safe date formatting and parsing; the work is handed on to
 * {@link org.apache.commons.lang3.time.FastDateFormat}.
 */
public class FastDateFormat {

    private final org.apache.commons.lang3.time.FastDateFormat mFormat;

    /**
     * Private, so instances come only from the getInstance factories.
     */
    private FastDateFormat(org.apache.commons.lang3.time.FastDateFormat format) {
        mFormat = format;
    }

    /**
     * Uses the default time zone and locale.
     */
    public static FastDateFormat getInstance(String pattern) {
        return new FastDateFormat(org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern));
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern, locale));
    }

    public String format(long millis) {
        return mFormat.format(millis);
    }

    public String format(Date date) {
        return mFormat.format(date);
    }

    /**
     * Throws ParseException when the source does not match the pattern.
     */
    public Date parse(String source) throws ParseException {
        return mFormat.parse(source);
    }
}
