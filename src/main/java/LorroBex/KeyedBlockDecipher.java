package LorroBex;

class KeyedBlockDecipher extends KeyedBlockCipher {
    KeyedBlockDecipher(byte[] key, byte[] iv, int cipherMode, int blockSize, int rounds, int mode, int padMode) {
        super(key, iv, cipherMode, blockSize, rounds, mode, padMode);
        this.forward = false;
    }
}
