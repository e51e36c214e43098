/*
 * Two parallel arrays of equal capacity for match lengths and distances, plus a count.
 */
package LorroBex;

final class MatchSet {
    final int[] lengths;
    final int[] distances;
    int count;

    MatchSet(int capacity) {
        this.lengths = new int[capacity];
        this.distances = new int[capacity];
    }
}
