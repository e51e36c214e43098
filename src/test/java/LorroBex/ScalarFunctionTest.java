/*
 * Checks scalar SQL functions by calling evaluate directly, and the date-range terms built from
 * Settings. Results that depend on today are compared with values worked out from LocalDate.now()
 * when the test runs.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class ScalarFunctionTest {
    /**
     * Every call passes null as evaluate's first argument, so each result asserted here must come
     * from the argument list alone.
     */
    private static Object eval(BaseFunction function, Object... args) throws Exception {
        return function.evaluate(null, args);
    }

    private static String text(Object date) {
        // The pattern includes the time, so a date at midnight reads as ...T00:00:00 and date-only
        // results can be compared as text.
        return ((CalendarDate) date).format("yyyy-MM-dd'T'HH:mm:ss");
    }

    @Test
    void evaluate() throws Exception {
        assertEquals(5, eval(new AbsFunction(), -5));
        assertEquals(5L, eval(new AbsFunction(), -5L));
        assertEquals(2.5, eval(new AbsFunction(), -2.5));
        assertEquals(new BigDecimal("3.10"), eval(new AbsFunction(), new BigDecimal("-3.10")));
        // Numeric inputs keep their own type, and a BigDecimal keeps its scale of two. A numeric
        // string comes back as a Double (7.0).
        assertEquals(7.0, eval(new AbsFunction(), "-7"));
        assertEquals("Inv-42/1.5", eval(new ConcatFunction(), "Inv-", 42, "/", 1.5));
        assertEquals(LocalDate.now() + "T00:00:00", text(eval(new CurrentDateFunction())));
        assertEquals(LocalDate.now().getYear(), ((CalendarDate) eval(new CurrentTimestampFunction())).getYear());
        // The string is parsed as a date: January's 31 days plus leap February's 29 plus 1 give
        // 61.
        assertEquals(61, eval(new DayOfYearFunction(), "2024-03-01"));
        assertEquals(365, eval(new DayOfYearFunction(), new CalendarDate(2023, 12, 31)));
        assertEquals("2024-03-01T00:00:00", text(eval(new FirstDayOfMonthFunction(), "2024-03-15")));
        // The optional second argument moves the result forward by that many months: the 15th of
        // month 3 with 2 gives the 1st of month 5.
        assertEquals("2024-05-01T00:00:00", text(eval(new FirstDayOfMonthFunction(), "2024-03-15", 2)));
    }

    @Test
    void nullsAndArgumentCounts() throws Exception {
        // A null argument yields null instead of an exception, and one null among CONCAT's
        // arguments makes the whole result null.
        assertNull(eval(new AbsFunction(), (Object) null));
        assertNull(eval(new ConcatFunction(), "a", null));
        assertNull(eval(new DayOfYearFunction(), (Object) null));
        // Too few arguments (ABS with none) or too many (CURRENT_DATE with one) throw
        // LoadException naming the function in upper case.
        assertEquals("Wrong number of arguments for function ABS.",
                assertThrows(LoadException.class, () -> eval(new AbsFunction())).getMessage());
        assertEquals("Wrong number of arguments for function CURRENT_DATE.",
                assertThrows(LoadException.class, () -> eval(new CurrentDateFunction(), 1)).getMessage());
    }

    @Test
    void dateRangeTerms() {
        int year = LocalDate.now().getYear();
        LastYearTerm lastYear = new LastYearTerm(new Settings());
        // Both bounds are DATETIME values: the start is January 1st of last year and the end is
        // January 1st of this year.
        assertEquals(ValueType.DATETIME, lastYear.getStartDate().getType());
        assertEquals((year - 1) + "-01-01T00:00:00", lastYear.getStartDate().getText());
        assertEquals(year + "-01-01T00:00:00", lastYear.getEndDate().getText());
        NextNYearsFunction next = new NextNYearsFunction(new Settings());
        // count is set on the field directly. The range starts at next January 1st and ends count
        // years after it, so 3 gives year+1 to year+4.
        next.count = 3;
        assertEquals((year + 1) + "-01-01T00:00:00", next.getStartDate().getText());
        assertEquals((year + 4) + "-01-01T00:00:00", next.getEndDate().getText());
    }
}
