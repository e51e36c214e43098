/*
 * Checks StringInternTable.intern, which returns one shared String for each distinct slice [start,
 * end) of a StringBuilder. Equal text from different places or builders gives the same instance,
 * including after many entries have been added.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StringInternTableTest {

    @Test
    void equalSlicesGiveTheSameInstance() {
        StringInternTable table = new StringInternTable();
        StringBuilder sb = new StringBuilder("foo,bar,foo");
        String foo = table.intern(sb, 0, 3);
        assertEquals("foo", foo);
        assertSame(foo, table.intern(sb, 8, 11));
        assertEquals("bar", table.intern(sb, 4, 7));
        // An empty range, or a reversed one with start 5 and end 2, gives the empty string.
        assertEquals("", table.intern(sb, 3, 3));
        assertEquals("", table.intern(sb, 5, 2));
    }

    @Test
    void keepsInstancesAcrossResizes() {
        StringInternTable table = new StringInternTable();
        StringBuilder first = new StringBuilder();
        StringBuilder second = new StringBuilder();
        // Each key is four characters long, so key i spans i*4 to i*4+4.
        for (int i = 0; i < 100; i++) {
            first.append(String.format("k%03d", i));
            second.append(String.format("k%03d", i));
        }
        String[] interned = new String[100];
        for (int i = 0; i < 100; i++) {
            interned[i] = table.intern(first, i * 4, i * 4 + 4);
        }
        for (int i = 0; i < 100; i++) {
            // A different builder with the same text gets back the instances interned from the
            // first.
            assertSame(interned[i], table.intern(second, i * 4, i * 4 + 4));
        }
    }
}
