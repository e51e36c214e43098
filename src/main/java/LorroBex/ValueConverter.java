package LorroBex;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ValueConverter {

    public String format(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CalendarDate) {
            // Dates always come out as year-month-day, a T, then hours, minutes and seconds, with
            // no fraction and no zone.
            return ((CalendarDate) value).format("yyyy-MM-dd'T'HH:mm:ss");
        }
        if (value instanceof Double || value instanceof Float) {
            // Going through BigDecimal keeps the shortest decimal form without an exponent: 100.0
            // becomes 1E+2 after stripping zeros and then "100", and 1.50 becomes "1.5".
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids the scientific notation that toString can give for some scales.
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public Object parse(Object value, int sqlType, int scale) throws LoadException {
        // Anything that is not a String, null included, comes back untouched, so a value that is
        // already typed survives a second parse.
        if (!(value instanceof String)) {
            return value;
        }
        // Whitespace around the text is dropped first, so " 42 " reads as 42 under an integer
        // code.
        String text = ((String) value).trim();
        try {
            switch (sqlType) {
                case 2:
                case 3:
                    BigDecimal number = new BigDecimal(text);
                    // A positive scale rounds half up, so "12.345" with scale 2 becomes 12.35; a
                    // scale of zero or below keeps the scale the text was written with.
                    return scale > 0 ? number.setScale(scale, RoundingMode.HALF_UP) : number;
                case 6:
                case 7:
                case 8:
                    return Double.valueOf(text);
                case -6:
                case 5:
                case 4:
                    // These codes give a 32-bit Integer, so text beyond the int range fails and
                    // becomes the conversion error below.
                    return Integer.valueOf(text);
                case -5:
                    return Long.valueOf(text);
                case -7:
                case 16:
                    return Boolean.valueOf(StringUtils.toBoolean(text, false));
                case 91:
                case 92:
                case 93:
                    return CalendarDate.parse(text, false, true);
                // Unlisted codes return the original, untrimmed value.
                default:
                    return value;
            }
        } catch (Exception e) {
            // Every parse failure is reported the same way, quoting the original value and the
            // numeric code.
            throw ErrorFactory.create(ErrorCategory.RSB, "Could not convert [{0}] to type {1}.", new Object[] { value, sqlType });
        }
    }

    public String asString(Object value, String defaultValue) {
        // Only null gets the default; every other value goes through format.
        return value == null ? defaultValue : format(value);
    }

    public double toDouble(Object value, double defaultValue) {
        try {
            // Numbers convert directly, and other objects are parsed from their trimmed text. A
            // null throws inside the try, so it also yields the default.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int toInt(Object value, int defaultValue) {
        try {
            // A Number is truncated, so a Double 3.9 gives 3, but the text "3.9" fails parseInt
            // and gives the default.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public CalendarDate toCalendarDate(Object value, CalendarDate defaultValue) {
        if (value instanceof CalendarDate) {
            return (CalendarDate) value;
        }
        try {
            // Any other object, null included, is parsed from its text with the same flags parse
            // uses for date codes, and a failure yields the default.
            return CalendarDate.parse(value.toString(), false, true);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
