/*
 * Exercises MatchFinder, which looks back through a window of bytes for earlier copies of the data
 * at the current position. filled loads ASCII text into a finder where only niceLength and
 * maxDepth vary. next calls findMatches once and flattens the MatchSet into length and distance
 * pairs. The tests fix the matches reported at each position, the effect of skip, the two stop
 * rules, and the wait for four bytes of lookahead.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MatchFinderTest {

    private static MatchFinder filled(String text, int niceLength, int maxDepth) {
        MatchFinder finder = new MatchFinder(4096, 0, 0, niceLength, 273, maxDepth);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        finder.fillWindow(bytes, 0, bytes.length);
        return finder;
    }

    // (length, distance) pairs of the next position's matches
    private static int[] next(MatchFinder finder) {
        MatchSet set = finder.findMatches();
        // Only the first count entries of lengths and distances are read.
        int[] pairs = new int[set.count * 2];
        for (int i = 0; i < set.count; i++) {
            pairs[2 * i] = set.lengths[i];
            pairs[2 * i + 1] = set.distances[i];
        }
        return pairs;
    }

    @Test
    void findsHashAndChainMatches() {
        MatchFinder finder = filled("abcdeabcXabcde", 16, 0);
        // Distance is one less than the gap. At position 5, abc repeats position 0, a gap of 5
        // reported as 4. At position 9 the nearer abc at 5 gives (3, 3) and abcde at 0 gives (5,
        // 8), listed by rising length.
        int[][] expected = {{}, {}, {}, {}, {}, {3, 4}, {2, 4}, {}, {}, {3, 3, 5, 8}, {2, 3, 4, 8}};
        for (int pos = 0; pos < expected.length; pos++) {
            assertArrayEquals(expected[pos], next(finder), "position " + pos);
        }
        // Position 11 has only three bytes ahead, so nothing is reported.
        assertArrayEquals(new int[0], next(finder));
    }

    @Test
    void skipKeepsHashing() {
        MatchFinder finder = filled("abcabcabcabc", 16, 0);
        // Positions 0 to 2 are skipped but still entered, so position 3 finds the run at 0: nine
        // bytes remain and the gap of 3 is reported as 2.
        finder.skip(3);
        assertArrayEquals(new int[] {9, 2}, next(finder));
    }

    @Test
    void depthAndNiceLengthStopTheSearch() {
        String text = "abcdefXabcdYYabcdefZ";
        MatchFinder deep = filled(text, 16, 0);
        MatchFinder shallow = filled(text, 16, 1);
        MatchFinder nice = filled(text, 4, 0);
        for (MatchFinder finder : Arrays.asList(deep, shallow, nice)) {
            // Thirteen steps put each finder at the final abcdefZ, which has abcd at 7 and abcdef
            // at 0 behind it.
            finder.skip(13);
        }
        // With unlimited depth the search walks past the nearer abcd to the longer abcdef, 13
        // bytes back.
        assertArrayEquals(new int[] {4, 5, 6, 12}, next(deep));
        // A depth of 1 stops after the most recent candidate.
        assertArrayEquals(new int[] {4, 5}, next(shallow));
        // A niceLength of 4 ends the search once a match reaches four bytes.
        assertArrayEquals(new int[] {4, 5}, next(nice));
    }

    @Test
    void waitsForFourBytesAheadAndResumesAfterFill() {
        MatchFinder finder = filled("abcabc", 16, 0);
        // Calls four to six stay at position 3, which has only three bytes ahead, and return
        // nothing without moving on.
        for (int i = 0; i < 6; i++) {
            assertEquals(0, finder.findMatches().count);
        }
        byte[] more = "abcabc".getBytes(StandardCharsets.US_ASCII);
        finder.fillWindow(more, 0, more.length);
        // After the refill, position 3 sees nine bytes. Each later position repeats the data three
        // bytes back, so the match shrinks by one per step until fewer than four bytes remain.
        for (int length = 9; length >= 4; length--) {
            assertArrayEquals(new int[] {length, 2}, next(finder));
        }
        assertEquals(0, finder.findMatches().count);
    }
}
