/*
 * Turns a time in milliseconds into the day, short month name, hour and minute, using the device's
 * time zone and locale. It also parses a comma-separated weekday list into numbers.
 */
package app.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Splits times into the fields the booking screens show, and reads a slot's weekdays
 * ("1,3,5", 1 is Monday and 7 is Sunday).
 */
public class DateUtils {

    public static class Fields {
        public int day;
        public String monthName;
        public int hour;
        public int minute;
    }

    /**
     * The fields come from the default Calendar, so the zone is the device's. The hour runs 0 to
     * 23, e.g. 14:05 gives hour 14 and minute 5.
     */
    public Fields toFields(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Fields fields = new Fields();
        fields.day = calendar.get(Calendar.DAY_OF_MONTH);
        fields.monthName = new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime());
        fields.hour = calendar.get(Calendar.HOUR_OF_DAY);
        fields.minute = calendar.get(Calendar.MINUTE);
        return fields;
    }

    /**
     * Entries are trimmed, so "1, 3,5" gives {1,3,5}. An empty string, an empty entry such as
     * "1,,3" or a non-number throws NumberFormatException. Values are not range-checked.
     */
    public int[] parseWeekdays(String weekdays) {
        String[] parts = weekdays.split(",");
        int[] days = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            days[i] = Integer.parseInt(parts[i].trim());
        }
        return days;
    }
}
