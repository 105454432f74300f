package com.jalvivia.yards.data.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for classes able to parse date strings.
 */
public interface DateParser {

    // Accessors
    //-----------------------------------------------------------------------

    /**
     * Returns the pattern used by this parser.
     *
     * @return The pattern, {@link java.text.SimpleDateFormat} compatible.
     */
    public String getPattern();

    /**
     * Returns the time zone used by this parser.
     *
     * @return The time zone used by this parser.
     */
    public TimeZone getTimeZone();

    /**
     * Returns the locale used by this parser.
     *
     * @return The locale used by this parser.
     */
    public Locale getLocale();

    // Parsing
    //-----------------------------------------------------------------------

    /**
     * Parses a date/time string according to the given parse position.
     *
     * @param source
     *            A <code>String</code> whose beginning should be parsed.
     * @param pos
     *            A <code>ParsePosition</code> object with index and error index information
     * @return the parsed date
     *
     * @see java.text.DateFormat#parseObject(String, ParsePosition)
     */
    public Object parseObject(final String source, final ParsePosition pos);

    /**
     * Parses text from the beginning of the given string to produce a date.
     *
     * @param source
     *            A <code>String</code> whose beginning should be parsed.
     * @return the parsed date
     *
     * @throws java.text.ParseException
     *             if the beginning of the specified string cannot be parsed
     *
     * @see java.text.DateFormat#parseObject(String)
     */
    public Object parseObject(final String source) throws ParseException;

    /**
     * Parses a date/time string according to the given parse position.
     *
     * @param source
     *            A <code>String</code> whose beginning should be parsed.
     * @param pos
     *            A <code>ParsePosition</code> object with index and error index information
     * @return the parsed date
     *
     * @see java.text.DateFormat#parse(String, ParsePosition)
     */
    public Date parse(final String source, final ParsePosition pos);

    /**
     * Parses text from the beginning of the given string to produce a date.
     *
     * @param source
     *            A <code>String</code> whose beginning should be parsed.
     * @return the parsed date
     *
     * @throws java.text.ParseException
     *             if the beginning of the specified string cannot be parsed
     *
     * @see java.text.DateFormat#parse(String)
     */
    public Date parse(final String source) throws ParseException;
}
