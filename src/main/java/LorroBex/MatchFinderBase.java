/*
 * Base of match finders over one byte window sized for the dictionary, the extra space before and
 * after it and one longest match. fillWindow appends input at writePos and copies only what fits,
 * so it can return less than len. advancePosition moves readPos one byte ahead only when enough
 * unread bytes exist. Subclasses supply findMatches and skip, and readPos starts at -1 so the
 * first advance lands on index 0.
 */
package LorroBex;

abstract class MatchFinderBase {
    final byte[] buffer;
    final int niceLength;
    final int maxMatchLength;
    int readPos = -1;
    private int writePos;

    MatchFinderBase(int dictSize, int extraSizeBefore, int extraSizeAfter, int niceLength, int maxMatchLength) {
        this.buffer = new byte[extraSizeBefore + dictSize + extraSizeAfter + maxMatchLength];
        this.niceLength = niceLength;
        this.maxMatchLength = maxMatchLength;
    }

    public int fillWindow(byte[] in, int off, int len) {
        int n = Math.min(len, this.buffer.length - this.writePos);
        System.arraycopy(in, off, this.buffer, this.writePos, n);
        this.writePos += n;
        return n;
    }

    int advancePosition(int required, int requiredAtEnd) {
        // Counts bytes written but not yet read; with readPos -1 and writePos 5, five bytes are
        // available and readPos becomes 0.
        int available = this.writePos - (this.readPos + 1);
        if (available < required) {
            return 0;
        }
        this.readPos++;
        return available;
    }

    static void normalizeArray(int[] positions, int offset) {
        for (int i = 0; i < positions.length; i++) {
            // Positions at or below the offset become 0, the rest shift down; with offset 100, 150
            // becomes 50 and 80 becomes 0.
            positions[i] = positions[i] <= offset ? 0 : positions[i] - offset;
        }
    }

    public abstract MatchSet findMatches();

    public abstract void skip(int count);
}
