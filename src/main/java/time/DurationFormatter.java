/*
 * Wraps a Joda-Time word-based PeriodFormatter chosen once for a locale; instances come only from
 * forLocale because the constructor is private, and format prints each period through that one
 * formatter.
 */
package time;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

import java.util.Locale;

/**
 * Writes a period out in words of a language, such as "2 hours and 5 minutes".
 */
public class DurationFormatter {
    private final PeriodFormatter formatter;

    private DurationFormatter(PeriodFormatter formatter) {
        this.formatter = formatter;
    }

    public static DurationFormatter forLocale(Locale locale) {
        return new DurationFormatter(PeriodFormat.wordBased(locale));
    }

    public String format(Period period) {
        return formatter.print(period);
    }
}
