package com.jalvivia.yards.data.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for printing Dates.
 */
public interface DatePrinter {

    // Accessors
    //-----------------------------------------------------------------------

    /**
     * Returns the pattern used by this formatter.
     *
     * @return The pattern, {@link java.text.SimpleDateFormat} compatible.
     */
    public String getPattern();

    /**
     * Returns the time zone used by this formatter.
     *
     * @return The time zone used by this formatter.
     */
    public TimeZone getTimeZone();

    /**
     * Returns the locale used by this formatter.
     *
     * @return The locale used by this formatter.
     */
    public Locale getLocale();

    // Format methods
    //-----------------------------------------------------------------------

    /**
     * Formats a millisecond {@code long} value.
     *
     * @param millis
     *            the millisecond value to format
     * @return the formatted string
     */
    public String format(long millis);

    /**
     * Formats a {@code Date} object.
     *
     * @param date
     *            the date to format
     * @return the formatted string
     */
    public String format(Date date);

    /**
     * Formats a {@code Calendar} object.
     *
     * @param calendar
     *            the calendar to format
     * @return the formatted string
     */
    public String format(Calendar calendar);

    /**
     * Formats a millisecond {@code long} value into the supplied {@code StringBuffer}.
     *
     * @param millis
     *            the millisecond value to format
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(long millis, StringBuffer buf);

    /**
     * Formats a {@code Date} object into the supplied {@code StringBuffer}.
     *
     * @param date
     *            the date to format
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(Date date, StringBuffer buf);

    /**
     * Formats a {@code Calendar} object into the supplied {@code StringBuffer}.
     *
     * @param calendar
     *            the calendar to format
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    public StringBuffer format(Calendar calendar, StringBuffer buf);

    /**
     * Formats an Object into the supplied StringBuffer.
     *
     * @param obj
     *            the object to format
     * @param toAppendTo
     *            the buffer to append to
     * @param pos
     *            the position
     * @return the buffer passed in
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);
}
