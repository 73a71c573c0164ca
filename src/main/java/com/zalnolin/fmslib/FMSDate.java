package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FMSDate {
    /**
     * Sample date format used by web service: Wed, 01 Jan 2014 06:00:00 GMT
     */
    public static Date dateFromRFC1123String(String dateString) throws java.text.ParseException {
        // Locale.US keeps English day and month names parseable whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
        return df.parse(dateString);
    }

    /**
     * Convenience method to either return the parsed String date or the default date if string is not a valid date.
     */
    public static Date dateFromRFC1123String(String dateString, Date defaultDate) {
        // Any failure, including a null or malformed string, returns defaultDate unchanged.
        Date d = defaultDate;
        try {
            d = FMSDate.dateFromRFC1123String(dateString);
        } catch (Exception e) {
            // do nothing.
        }
        return d;
    }

    /**
     * Parse an iso8601 formatted string back into a Date object.
     * <p>
     * <p>Should conform to the output processed by FMSDate.stringFromDate()
     */
    public static Date dateFromString(String dateString) throws java.text.ParseException {
        // Turns a trailing "Z" into "+0000" so the Z pattern accepts it. Example:
        // "2014-01-01T06:00:00Z" becomes "2014-01-01T06:00:00+0000".
        String date = dateString.replaceAll("Z", "+0000");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return df.parse(date);
    }


    /**
     * Convenience method to either return the parsed String date or the default date if string is not a valid date.
     */
    public static Date dateFromString(String dateString, Date defaultDate) {
        Date d = defaultDate;
        try {
            d = FMSDate.dateFromString(dateString);
        } catch (Exception e) {
            // do nothing.
        }
        return d;
    }


    /**
     * Returns a date far in the past.
     *
     * @return date
     */

    public static Date distantPast() {
        Calendar cd = new GregorianCalendar();
        // Months count from 0, so 12-1 is December. set() changes only the date fields, so the
        // time of day stays the current time.
        cd.set(-1899, 12-1, 30);
        return cd.getTime();
    }

    /**
     * Returns a date far in the future (Feb 1, 2100).
     *
     * @return date
     */

    public static Date distantFuture() {
        Calendar cd = new GregorianCalendar();
        // Month 1 is February. The time of day stays the current time.
        cd.set(2100, 1, 1);
        return cd.getTime();
    }

    /**
     * @param date Date
     * @return String date
     */

    public static String stringFromDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // "Z" is not a zone ID Java knows, so getTimeZone falls back to GMT, which matches the
        // literal Z written out.
        df.setTimeZone(TimeZone.getTimeZone("Z"));
        return df.format(date);
    }
}
