/*
 * Builds a TimeRotationStrategy from the "interval" property and is registered under the key
 * "time". The property is a whole number followed by h or d, in either case, and is converted to
 * milliseconds. Any parse failure, or a result that is not positive, becomes a StardogException.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.logging.FileRotationStrategyFactory;

import java.util.concurrent.TimeUnit;

public class TimeRotationStrategyFactory implements FileRotationStrategyFactory {

    public String getKey() {
        return "time";
    }

    public TimeRotationStrategy create(EnhancedProperties config) throws StardogException {
        final String intervalStr = config.getProperty("interval");

        if (intervalStr == null) {
            throw new StardogException("Missing time interval value");
        }

        try {
            return new TimeRotationStrategy(parseDH(intervalStr));
        }
        catch (Exception e) {
            throw new StardogException("Invalid time interval value: " + intervalStr);
        }
    }

    /**
     * The last character picks the unit and the rest is the count. For example, "2d" gives
     * 172800000 ms; "0h" gives 0 and is rejected; "h" alone fails in Integer.parseInt.
     */
    private static long parseDH(String s) {
        int len = s.length();

        TimeUnit tu = getTimeUnit(s.charAt(len - 1));

        long ms = parseDuration(s.substring(0, len - 1), tu);

        if (ms <= 0) {
            throw new IllegalArgumentException();
        }

        return ms;
    }

    private static TimeUnit getTimeUnit(char unit) {
        switch (Character.toLowerCase(unit)) {
            case 'h': return TimeUnit.HOURS;
            case 'd': return TimeUnit.DAYS;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Parses an hh:mm:ss string into total milliseconds; for example, "01:30:00" gives 5400000.
     */
    private static long parseHMS(String duration) {
        String[] parts = duration.split("\\:");

        if (parts.length != 3) {
            throw new IllegalArgumentException();
        }

        long ms;

        ms = parseDuration(parts[0], TimeUnit.HOURS);
        ms += parseDuration(parts[1], TimeUnit.MINUTES);
        ms += parseDuration(parts[2], TimeUnit.SECONDS);

        return ms;
    }

    private static long parseDuration(String duration, TimeUnit timeUnit) {
        // Negative counts are rejected here. Zero passes and is then caught by the ms <= 0 check
        // in parseDH.
        int i = Integer.parseInt(duration);

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        return timeUnit.toMillis(i);
    }
}
