/*
 * Formats and parses UTC timestamps in an XML dateTime style, wraps text in CDATA sections, and
 * renders durations as clock-style strings. The shared date formats are fixed to UTC in the static
 * block, so parsing reads the base time as UTC before any offset is applied.
 */
package com.privilia.android.chinahiking.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {

    private final static SimpleDateFormat utcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private final static SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Matches the text left after the seconds: an optional fraction in group 1, then nothing, Z,
     * or a sign with two-digit hours and minutes in groups 2 to 4.
     */
    private final static Pattern timeZonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    static {
        utcMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatMillis(long millis){
        return utcMillisFormat.format(millis);
    }

    public static String wrapInCdata(String value) {
        // Each ]]> inside the value is split across two CDATA sections, so the terminator appears
        // only at the very end.
        return "<![CDATA[" + value.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public static long parseDateTime(String text) {
        ParsePosition position = new ParsePosition(0);
        Date date = utcFormat.parse(text, position);
        if (date == null) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + text + " (at position " + position.getErrorIndex() + ")");
        }
        // The remainder after the parsed seconds must be matched in full, so any trailing text
        // rejects the value.
        Matcher m = timeZonePattern.matcher(text.substring(position.getIndex()));
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid XML dateTime value: " + text);
        }

        long timeInMillis = date.getTime();

        String secondFraction = m.group(1);
        if (secondFraction != null) {
            // The first three digits are the milliseconds and later ones are dropped: ".5" adds 500.
            timeInMillis += Long.parseLong((secondFraction.substring(1) + "00").substring(0, 3));
        }

        String sign = m.group(2);
        String hourOffset = m.group(3);
        String minuteOffset = m.group(4);
        // With no offset or a Z suffix, the time stays as UTC. For a suffix of .5+01:30, 500 ms
        // are added and 90 minutes subtracted.
        if( sign!=null && hourOffset!=null && minuteOffset!=null ) {
            boolean plus = sign.equals("+");    // if time zone is +, we need to subtract the offset to get UTC.
            int offsetHour = Integer.parseInt(hourOffset);
            int offsetMinutes = Integer.parseInt(minuteOffset);
            if( offsetHour>14 || offsetMinutes>59 )
                throw new IllegalArgumentException("Bad timezone: "+text);
            long offset = (offsetHour*60+offsetMinutes)*60*1000L;
            if(plus)    timeInMillis -= offset;
            else        timeInMillis += offset;
        }

        return timeInMillis;
    }

    public static String formatDuration(long duration) {
        if (duration < 0) {
            return "-";
        }
        // Milliseconds are truncated. 3725000 ms becomes 3725 s, split into 1 h, 2 min and 5 s to
        // give 1:02:05, while 65000 ms gives 01:05.
        long seconds = duration / 1000;
        long h = 0;
        long m = 0;
        if (seconds >= 60 * 60) {
            h = seconds / 3600;
            seconds -= h * 3600;
        }
        if (seconds >= 60) {
            m = seconds / 60;
            seconds -= m * 60;
        }
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", m, seconds);
    }

}
