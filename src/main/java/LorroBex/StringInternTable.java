package LorroBex;

/**
 * StringInternTable is a fast non-synchronized storage for interned strings,
 * optimized for string slices of a StringBuilder.
 */

class StringInternTable {
  /**
   * mask is always the bucket count minus one. Counts stay powers of two (32 at first), so hash &
   * mask picks a bucket.
   */
  private Entry[] buckets;
  private int size, mask = 31;
  private int seed;

  public StringInternTable() {
    buckets = new Entry[mask + 1];
    seed = (int) SeedSource.next();
  }

  /**
   * Add a string to the interned strings storage.
   *
   * @param buff
   *          A string buffer to get the string from.
   * @param offset
   *          The offset to start at.
   * @param count
   *          The end index (exclusive) of the chars to include in the string.
   * @return The String object.  
   */
  public String intern(StringBuilder buff, int offset, int count) {
    // count arrives as an end index and becomes a length here: offset 3, count 8 gives 5 chars. An
    // empty or reversed range returns "" and stores nothing.
    count -= offset;
    if (count <= 0)
      return "";

    int hash = count + seed;

    hash += (hash << 7) ^ buff.charAt(offset);
    for (int i = offset + 1; i < offset + count; i++)
      hash += (hash << 7) ^ buff.charAt(i);

    /*
     * Give hash some more shaking
     */
    hash -= (hash >> 17);
    hash -= (hash >> 11);
    hash -= (hash >> 5);

    // Hashes are compared before characters. An equal slice returns the stored instance, not a new
    // string.
    for (Entry e = buckets[hash & mask]; e != null; e = e.next) {
      if (e.hash == hash && matchesRange(e.value, buff, offset, offset + count))
        return e.value;
    }
    return addEntry(buff.substring(offset, offset + count), hash);
  }

  private String addEntry(String entry, int hash) {
    int index = hash & mask;
    Entry e = new Entry(entry, hash, buckets[index]);
    buckets[index] = e;
    // Grows once entries reach the bucket count. The 32nd entry doubles to 64 buckets with mask
    // 63.
    if (size++ == mask)
      resize();

    return entry;
  }

  private void resize() {
    int newMask = (mask << 1) + 1;
    Entry[] newBuckets = new Entry[newMask + 1];
    Entry[] oldBuckets = buckets;
    for (int i = 0; i < oldBuckets.length; i++) {
      for (Entry e = oldBuckets[i]; e != null;) {
        // The stored hash avoids rehashing the string. Each entry lands at its old index or at old
        // index plus the old bucket count.
        int newIndex = e.hash & newMask;
        Entry next = e.next;
        e.next = newBuckets[newIndex];
        newBuckets[newIndex] = e;
        e = next;
      }
    }
    buckets = newBuckets;
    mask = newMask;
  }

  class Entry {
    public String value; // the string stored in this Entry.
    public int hash; // hash value of the string.
    public Entry next; // next Entry in this bucket

    public Entry(String value, int hash, Entry next) {
      this.value = value;
      this.hash = hash;
      this.next = next;
    }
  }

  /**
   * Returns true if string equals range of characters.
   */
  public static boolean matchesRange(String str, StringBuilder buff,
      int offset, int end) {
    int count = end - offset;
    if (count != str.length())
      return false;
    for (int i = 0; i < count; i++) {
      if (str.charAt(i) != buff.charAt(offset + i))
        return false;
    }
    return true;
  }
}
