package LorroBex;

/**
 * Keystream generator built on three 32-bit keys that are updated with every
 * byte fed to it.
 */
class PseudoRandom {

    private int state0 = 0;

    private int state1 = 0;

    private int state2 = 0;

    public PseudoRandom() {}

    /**
     * @param password
     *            bytes used to initialize the keys
     */
    public PseudoRandom(byte[] password) {
        this.reset(password);

    }

    /**
     * Reset the keys to their fixed initial values and feed the given bytes.
     * 
     * @param password
     *            bytes used to initialize the keys
     */
    public void reset(byte[] password) {
        // Fixed start values mean the same password always yields the same keys and keystream.
        this.state0 = 0x12345678;
        this.state1 = 0x23456789;
        this.state2 = 0x34567890;
        this.feed(password);
    }

    /**
     * @return the next keystream byte, derived from the third key
     */
    public byte nextByte() {
        // Only the low 16 bits of state2 are used. This reads the keys without changing them, so
        // update must be called to advance.
        int rand = this.state2 & 0xFFFF | 0x0002;
        return (byte) ((rand * (rand ^ 0x0001)) >> 8);
    }

    /**
     * Update the three keys with a single byte.
     * 
     * @param c
     *            byte to mix into the keys
     */
    public void update(byte c) {
        this.state0 = ChecksumUtil.update(this.state0, c);
        this.state1 += this.state0 & 0xFF;
        // int multiplication wraps modulo 2^32, and the key sequence depends on that wrapping.
        this.state1 = this.state1 * 0x08088405 + 1;
        this.state2 = ChecksumUtil.update(this.state2, (byte) (this.state1 >> 24));

    }

    /**
     * Run every byte of the array through {@link #update(byte)}.
     * 
     * @param randomData
     *            bytes to mix into the keys
     */
    public void feed(byte[] randomData) {
        // An empty array leaves the keys unchanged.
        for (int i = 0; i < randomData.length; i++)
            this.update(randomData[i]);

    }
}
