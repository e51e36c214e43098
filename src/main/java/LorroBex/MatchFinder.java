/*
 * Finds earlier occurrences of the bytes at readPos inside a sliding window. A HashIndex gives the
 * latest position for the current hash, and a circular chain array links each position back to the
 * previous one with the same hash. Every findMatches or skip step advances one position through
 * readLength. findMatches returns candidates in increasing length, with each distance stored minus
 * one.
 */
package LorroBex;

final class MatchFinder extends MatchFinderBase {
    private final int windowSize;
    private final int depthLimit;
    private final HashIndex hashes;
    private final int[] chain;
    private final MatchSet matches;
    private int cyclePos = -1;
    private int position;

    MatchFinder(int dictSize, int extraSizeBefore, int extraSizeAfter, int niceLength, int maxMatchLength, int maxDepth) {
        super(dictSize, extraSizeBefore, extraSizeAfter, niceLength, maxMatchLength);
        this.hashes = new HashIndex(dictSize);
        // The chain has one slot per window position, and its slots start at 0. Because position
        // starts at windowSize, an unset link lies at least windowSize back and is never matched.
        this.windowSize = dictSize + 1;
        this.chain = new int[this.windowSize];
        this.position = this.windowSize;
        this.matches = new MatchSet(niceLength - 1);
        // Example: maxDepth 0 and niceLength 64 allow 4 + 64/4 = 20 chain steps.
        this.depthLimit = maxDepth > 0 ? maxDepth : 4 + niceLength / 4;
    }

    private int readLength() {
        int available = this.advancePosition(4, 4);
        if (available == 0) {
            return available;
        }
        this.position++;
        if (this.position == Integer.MAX_VALUE) {
            // rebase the stored positions before the counter overflows
            int offset = Integer.MAX_VALUE - this.windowSize;
            this.hashes.normalize(offset);
            this.normalizeArray(this.chain, offset);
            this.position -= offset;
        }
        this.cyclePos++;
        if (this.cyclePos == this.windowSize) {
            this.cyclePos = 0;
        }
        return available;
    }

    @Override
    public MatchSet findMatches() {
        this.matches.count = 0;
        int maxLength = this.maxMatchLength;
        int stopLength = this.niceLength;
        int available = this.readLength();
        if (available < maxLength) {
            if (available == 0) {
                return this.matches;
            }
            // Near the end of input both limits shrink to the bytes left. For example, 5 available
            // bytes with niceLength 32 cap both the match length and the stop length at 5.
            maxLength = available;
            if (stopLength > available) {
                stopLength = available;
            }
        }
        this.hashes.updateHash(this.buffer, this.readPos);
        int delta2 = this.position - this.hashes.getDistance2();
        int delta3 = this.position - this.hashes.getDistance3();
        int chainPos = this.hashes.getHashValue();
        this.hashes.setPosition(this.position);
        // The hash head read above becomes this slot's back link before the current position
        // replaces it in the index.
        this.chain[this.cyclePos] = chainPos;
        int bestLength = 0;
        if (delta2 < this.windowSize && this.buffer[this.readPos - delta2] == this.buffer[this.readPos]) {
            bestLength = 2;
            this.matches.lengths[0] = 2;
            // A match starting one byte back has delta 1 and is stored as distance 0.
            this.matches.distances[0] = delta2 - 1;
            this.matches.count = 1;
        }
        if (delta2 != delta3 && delta3 < this.windowSize && this.buffer[this.readPos - delta3] == this.buffer[this.readPos]) {
            bestLength = 3;
            MatchSet list = this.matches;
            int index = list.count;
            list.count = index + 1;
            list.distances[index] = delta3 - 1;
            delta2 = delta3;
        }
        if (this.matches.count > 0) {
            while (bestLength < maxLength && this.buffer[this.readPos + bestLength - delta2] == this.buffer[this.readPos + bestLength]) {
                ++bestLength;
            }

            this.matches.lengths[this.matches.count - 1] = bestLength;
            if (bestLength >= stopLength) {
                return this.matches;
            }
        }
        // Chain candidates must be longer than bestLength, so raising it to 3 keeps only chain
        // matches of 4 or more bytes.
        if (bestLength < 3) {
            bestLength = 3;
        }
        int depth;
        for (depth = this.depthLimit; true; --depth) {
            int delta = this.position - chainPos;
            if (depth == 0 || delta >= this.windowSize) {
                break;
            }
            // This is the slot written delta steps ago, wrapped around the circular array. For
            // example, cyclePos 3, delta 10 and windowSize 1025 give index 1018.
            chainPos = this.chain[this.cyclePos - delta + (delta > this.cyclePos ? this.windowSize : 0)];
            // Comparing the byte at bestLength first rejects candidates that cannot beat the
            // current best before scanning from the start.
            if (this.buffer[this.readPos + bestLength - delta] == this.buffer[this.readPos + bestLength] && this.buffer[this.readPos - delta] == this.buffer[this.readPos]) {
                int length = 0;
                while (true) {
                    ++length;
                    if (length >= maxLength || this.buffer[this.readPos + length - delta] != this.buffer[this.readPos + length]) {
                        break;
                    }
                }

                if (length > bestLength) {
                    bestLength = length;
                    this.matches.lengths[this.matches.count] = length;
                    MatchSet list = this.matches;
                    list.distances[list.count] = delta - 1;
                    ++list.count;
                    if (length >= stopLength) {
                        break;
                    }
                }
            }
        }

        return this.matches;
    }

    @Override
    public void skip(int count) {
        assert count >= 0;
        while (count-- > 0) {
            if (this.readLength() == 0) {
                continue;
            }
            this.hashes.updateHash(this.buffer, this.readPos);
            this.chain[this.cyclePos] = this.hashes.getHashValue();
            this.hashes.setPosition(this.position);
        }
    }
}
