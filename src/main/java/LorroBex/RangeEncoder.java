/*
 * Range coder that turns bits into bytes in a fixed buffer sized at construction, which does not
 * grow. encodeBit and encodeDirectBits narrow the 32-bit range and add to the 64-bit low; when
 * range drops below 2^24 they shift it and call shiftLow, which emits bytes and carries overflow
 * into pending bytes. Call flush once after the last symbol to push out the remaining bytes of
 * low, then writeTo. The static price methods read a shared table to estimate the cost of a bit in
 * 1/16-bit units without encoding anything.
 */
package LorroBex;

import java.io.IOException;
import java.io.OutputStream;

public final class RangeEncoder extends RangeCoderBase
{
  private static final int[] priceTable = new int[128];

  private long low;
  private int range;
  private int cacheSize;
  private byte cache;
  private final byte[] buffer;
  private int bufferPos;

  public RangeEncoder(int bufferSize)
  {
    this.buffer = new byte[bufferSize];

    reset();
  }

  public void reset() {
    this.low = 0L;
    // -1 is 0xFFFFFFFF read unsigned, the full interval; cacheSize 1 counts the initial zero cache
    // byte as pending.
    this.range = -1;
    this.cache = 0;
    this.cacheSize = 1;
    this.bufferPos = 0;
  }

  public int getSize() {
    // Bytes expected after flush: those already written, the pending cached bytes, and four more
    // still held in low.
    return this.bufferPos + this.cacheSize + 5 - 1;
  }

  public int flush()
  {
    for (int i = 0; i < 5; i++) {
      shiftLow();
    }
    return this.bufferPos;
  }

  public void writeTo(OutputStream stream) throws IOException {
    stream.write(this.buffer, 0, this.bufferPos);
  }

  // Emits the top byte of low, propagating any carry into the pending cached bytes.
  private void shiftLow()
  {
    int carry = (int)(this.low >>> 32);
    // A byte is released only when a later carry can no longer change it: either a carry has
    // arrived, or the top byte of low is below 0xFF. Otherwise the 0xFF byte joins the pending run
    // and cacheSize grows.
    if ((carry != 0) || (this.low < 4278190080L)) {
      int pendingCache = this.cache;
      do {
        // The cached byte goes out first with the carry added, then each deferred 0xFF byte plus
        // the carry, which wraps to 0x00 when the carry is 1.
        this.buffer[(this.bufferPos++)] = ((byte)(pendingCache + carry));
        pendingCache = 255;
      }while (--this.cacheSize != 0);
      this.cache = ((byte)(int)(this.low >>> 24));
    }
    this.cacheSize += 1;
    // Keeps the low 24 bits and moves them up one byte, dropping the byte just moved into cache
    // and clearing the carry bit.
    this.low = ((this.low & 0xFFFFFF) << 8);
  }

  public void encodeBit(short[] probs, int index, int bit)
  {
    int prob = probs[index];
    // prob is the 11-bit chance (out of 2048) of a zero bit, and bound splits range in that
    // proportion.
    int bound = (this.range >>> 11) * prob;

    if (bit == 0) {
      this.range = bound;
      // Moves prob 1/32 of the way toward 2048; for example, 1024 becomes 1024 + (1024 >>> 5) =
      // 1056.
      probs[index] = ((short)(prob + ((2048 - prob) >>> 5)));
    } else {
      // Treats bound as unsigned; low is 64-bit, so this addition can set bit 32, which shiftLow
      // reads as a carry.
      this.low += (bound & 4294967295L);
      this.range -= bound;
      probs[index] = ((short)(prob - (prob >>> 5)));
    }

    // Keeps range at or above 2^24 by shifting out one byte whenever its top byte is zero.
    if ((this.range & 0xFF000000) == 0) {
      this.range <<= 8;
      shiftLow();
    }
  }

  public static int bitPrice(int prob, int bit)
  {
    assert ((bit == 0) || (bit == 1));
    // For bit 1 the XOR mask is 0x7FF, giving 2047 - prob; the result divided by 16 picks one of
    // the 128 buckets.
    return priceTable[((prob ^ -bit & 0x7FF) >>> 4)];
  }

  /**
   * Encodes symbol most significant bit first down a binary tree whose node m starts at 1, so
   * probs[0] is unused; probs.length must be a power of two, and length 8 encodes 3 bits. Here bit
   * holds the mask value rather than 0 or 1, which encodeBit accepts because it only tests for
   * zero.
   */
  public void encodeTree(short[] probs, int symbol) {
    int m = 1;
    int numSymbols = probs.length;
    do {
      numSymbols >>>= 1;
      int bit = symbol & numSymbols;
      encodeBit(probs, m, bit);
      m <<= 1;
      if (bit != 0) {
        m |= 1;
      }
    }
    while (numSymbols != 1);
  }

  public static int treePrice(short[] probs, int symbol) {
    int price = 0;
    // The length bit is a sentinel above the symbol; walking up, each low bit is the branch taken
    // at parent m, and the loop ends at the root.
    int m = symbol | probs.length;
    do {
      int bit = m & 0x1;
      m >>>= 1;
      price += bitPrice(probs[m], bit);
    }
    while (m != 1);
    return price;
  }

  public void encodeReverseTree(short[] probs, int symbol) {
    int m = 1;
    // Least significant bit first; the sentinel from probs.length stops the loop after
    // log2(length) bits.
    int remaining = symbol | probs.length;
    do {
      int bit = remaining & 0x1;
      remaining >>>= 1;
      encodeBit(probs, m, bit);
      m = m << 1 | bit;
    }
    while (remaining != 1);
  }

  public static int reverseTreePrice(short[] probs, int symbol) {
    int price = 0;
    int m = 1;
    int remaining = symbol | probs.length;
    do {
      int bit = remaining & 0x1;
      remaining >>>= 1;
      price += bitPrice(probs[m], bit);
      m = m << 1 | bit;
    }
    while (remaining != 1);
    return price;
  }

  public void encodeDirectBits(int value, int numBits) {
    do {
      this.range >>>= 1;
      numBits--;
      // A fixed half split: range is halved, and for a 1 bit the new range is added to low; 0 -
      // bit gives an all-ones or zero mask.
      this.low = (this.low + (this.range & 0 - (value >>> numBits & 0x1)));
      if ((this.range & 0xFF000000) == 0) {
        this.range <<= 8;
        shiftLow();
      }
    }
    while (numBits != 0);
  }

  public static int toTableIndex(int value) {
    return value << 4;
  }

  // Precomputes approximate bit costs for each probability bucket.
  static {
    // For bucket midpoints 8, 24 ... 2040, four squarings raise the value to the 16th power while
    // the bits shifted out to stay below 2^16 are counted, giving a log2 scaled by 16. The price
    // then falls as the probability rises.
    for (int size = 8; size < 2048; size += 16) {
      int value = size;
      int bits = 0;
      for (int j = 0; j < 4; j++) {
        value *= value;
        bits <<= 1;
        while ((value & 0xFFFF0000) != 0) {
          value >>>= 1;
          bits++;
        }
      }
      priceTable[(size >> 4)] = (161 - bits);
    }
  }
}
