/*
 * Wraps a ZonedDateTime in the system default zone. It adds mutable add methods, ZonedDateTime
 * ordering, pattern formatting and parsing of ISO-like text. The add methods replace the held
 * value, so every holder of a shared instance sees the change.
 */
package LorroBex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** A date and time in the local time zone; months count from 1. */
public class CalendarDate implements Comparable<CalendarDate> {
    private ZonedDateTime time;

    public CalendarDate() {
        this(ZonedDateTime.now());
    }

    public CalendarDate(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public CalendarDate(int year, int month, int day, int hour, int minute, int second) {
        this(ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneId.systemDefault()));
    }

    private CalendarDate(ZonedDateTime time) {
        this.time = time;
    }

    public static CalendarDate now() {
        return new CalendarDate();
    }

    public int getYear() {
        return time.getYear();
    }

    public int getMonth() {
        return time.getMonthValue();
    }

    public int getDay() {
        return time.getDayOfMonth();
    }

    public int getDayOfYear() {
        return time.getDayOfYear();
    }

    public void addYears(int years) {
        // plusYears clamps invalid days: 29 Feb 2024 plus one year gives 28 Feb 2025.
        time = time.plusYears(years);
    }

    public void addMonths(int months) {
        // The day is clamped the same way: 31 Jan plus one month gives the last day of February.
        time = time.plusMonths(months);
    }

    public int compareTo(CalendarDate other) {
        return time.compareTo(other.time);
    }

    /** Formats with a java.time pattern; {@code fff} stands for the milliseconds. */
    public String format(String pattern) {
        // Only the fff run is replaced, so HH:mm:ss.fff becomes HH:mm:ss.SSS. Other letters follow
        // DateTimeFormatter rules.
        return time.format(DateTimeFormatter.ofPattern(pattern.replace("fff", "SSS")));
    }

    /** Reads yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss with T or a blank between, optionally with fractions and an offset. */
    public static CalendarDate parse(String text, boolean strict, boolean withTime) throws MetadataException {
        // A blank becomes T, so "2024-01-05 10:00:00" parses as ISO. Null becomes empty text,
        // which fails as a date below.
        String value = text == null ? "" : text.trim().replace(' ', 'T');
        try {
            // Ten characters or fewer are read as a date alone, at midnight local time.
            if (value.length() <= 10) {
                return new CalendarDate(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()));
            }
            try {
                // Text without an offset is read as local time.
                return new CalendarDate(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()));
            } catch (DateTimeParseException e) {
                // Text with an offset such as +02:00 or Z keeps its instant, moved into the local
                // zone. If this parse also fails, the outer catch reports it.
                return new CalendarDate(OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()));
            }
        } catch (DateTimeParseException e) {
            // The message shows the text as given, not the normalized form.
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Error parsing Date [{0}].", new Object[] { text });
        }
    }
}
