/*
 * Passes every argument to the KeyedBlockCipher constructor unchanged, then sets the inherited
 * forward flag to false.
 */
package LorroBex;

class KeyedBlockDecipher extends KeyedBlockCipher {
    KeyedBlockDecipher(byte[] key, byte[] iv, int cipherMode, int paddingMode, int rounds, int mode, int feedbackBits) {
        super(key, iv, cipherMode, paddingMode, rounds, mode, feedbackBits);
        this.forward = false;
    }
}
