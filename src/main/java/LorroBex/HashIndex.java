/*
 * Keeps three position tables indexed by hashes of the next two, three and four bytes. updateHash
 * computes the three slots from buf[off..off+3], the getters read those slots, and setPosition
 * writes one position into all three. updateHash must therefore run before the getters or
 * setPosition.
 */
package LorroBex;

final class HashIndex {
    private final int[] table2 = new int[1 << 10];
    private final int[] table3 = new int[1 << 16];
    private final int[] table4;
    private int index2;
    private int index3;
    private int index4;

    HashIndex(int dictSize) {
        // table4 is always a power of two between 2^16 and 2^24, so masking works: dictSize
        // 1,000,000 gives 2^19 = 524288, and dictSize 0 gives 65536.
        this.table4 = new int[Math.max(1 << 16, Math.min(Integer.highestOneBit(dictSize), 1 << 24))];
    }

    void updateHash(byte[] buf, int off) {
        int hash = ChecksumUtil.update(0, buf[off]) ^ (buf[off + 1] & 0xFF);
        this.index2 = hash & 0x3FF;
        hash ^= (buf[off + 2] & 0xFF) << 8;
        this.index3 = hash & 0xFFFF;
        hash ^= ChecksumUtil.update(0, buf[off + 3]) << 5;
        this.index4 = hash & (this.table4.length - 1);
    }

    int getDistance2() {
        return this.table2[this.index2];
    }

    int getDistance3() {
        return this.table3[this.index3];
    }

    int getHashValue() {
        return this.table4[this.index4];
    }

    void setPosition(int pos) {
        this.table2[this.index2] = pos;
        this.table3[this.index3] = pos;
        this.table4[this.index4] = pos;
    }

    void normalize(int offset) {
        MatchFinderBase.normalizeArray(this.table2, offset);
        MatchFinderBase.normalizeArray(this.table3, offset);
        MatchFinderBase.normalizeArray(this.table4, offset);
    }
}
