package com.dortaria.diffusion.topics.collections;

import static com.dortaria.diffusion.utils.unsafe.UnsafeAccess.UNSAFE;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap implementation that allows to query it using substrings without creating
 * intermediate substring copies.
 * <p>
 * Being a HashMap implementation allows for leaving the other methods unchanged.
 * <p>
 * The lookup reads internal fields of {@link HashMap} and {@link String}, whose layout depends
 * on the Java version.
 *
 * @param <V> Value type of the map
 */
final class SubstringMap<V> extends HashMap<String, V> {

  @FunctionalInterface
  static interface Hasher {
    public int apply(String string, int begin, int end);
  }

  private static final long serialVersionUID = -7200166920028356335L;

  private static final long TABLE_OFFSET;

  private static final long NODE_HASH_OFFSET;
  private static final long NODE_KEY_OFFSET;
  private static final long NODE_VALUE_OFFSET;
  private static final long NODE_NEXT_OFFSET;

  private static final long STRING_VALUE_OFFSET;
  private static final long STRING_CODER_OFFSET;
  private static final byte STRING_LATIN1 = 0;
  private static final int STRINGUTF16_HI_BYTE_SHIFT;
  private static final int STRINGUTF16_LO_BYTE_SHIFT;

  static {
    try {
      // All offsets are read once. A missing field fails class initialisation with an
      // AssertionError, and the class cannot be used after that.
      TABLE_OFFSET = UNSAFE.objectFieldOffset(HashMap.class.getDeclaredField("table"));

      final Class<?> nodeClass = Class.forName("java.util.HashMap$Node");
      NODE_HASH_OFFSET = UNSAFE.objectFieldOffset(nodeClass.getDeclaredField("hash"));
      NODE_KEY_OFFSET = UNSAFE.objectFieldOffset(nodeClass.getDeclaredField("key"));
      NODE_VALUE_OFFSET = UNSAFE.objectFieldOffset(nodeClass.getDeclaredField("value"));
      NODE_NEXT_OFFSET = UNSAFE.objectFieldOffset(nodeClass.getDeclaredField("next"));

      STRING_VALUE_OFFSET = UNSAFE.objectFieldOffset(String.class.getDeclaredField("value"));
      long coderOffset = -1L;
      int hiByteShift = 0;
      int loByteShift = 0;
      // When String has no coder field, coderOffset stays -1, and hasher() then hashes the value
      // as a char[].
      try {
        coderOffset = UNSAFE.objectFieldOffset(String.class.getDeclaredField("coder"));

        final Class<?> stringUTF16 = Class.forName("java.lang.StringUTF16");
        final Field hiByteField = stringUTF16.getDeclaredField("HI_BYTE_SHIFT");
        // The shifts are taken from StringUTF16 itself, so chars are decoded in the same byte
        // order that String uses.
        hiByteShift = UNSAFE.getInt(
            UNSAFE.staticFieldBase(hiByteField),
            UNSAFE.staticFieldOffset(hiByteField));
        final Field loByteField = stringUTF16.getDeclaredField("LO_BYTE_SHIFT");
        loByteShift = UNSAFE.getInt(
            UNSAFE.staticFieldBase(loByteField),
            UNSAFE.staticFieldOffset(loByteField));
      } catch (final ReflectiveOperationException e) {
        // No coder, or incompatible impl; good enough
      }

      STRING_CODER_OFFSET = coderOffset;
      STRINGUTF16_HI_BYTE_SHIFT = hiByteShift;
      STRINGUTF16_LO_BYTE_SHIFT = loByteShift;
    } catch (final ReflectiveOperationException | SecurityException e) {
      throw new AssertionError(e);
    }
  }

  SubstringMap() {
    super();
  }

  SubstringMap(Map<String, ? extends V> m) {
    super(m);
  }

  SubstringMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  /**
   * Queries the map for a substring specified by the given range.
   * <p>
   * If the range covers the whole string, then equivalent to {@link #get(Object)}.
   *
   * @param string the string for which the value is queried
   * @param begin the begin of the substring
   * @param endIndex the end of the substring
   * @return the value of the substring, if any, {@code null} otherwise
   */
  V getSubstring(final String string, final int begin, final int endIndex) {
    // HashMap creates its table on first insertion, so an empty map returns null without hashing.
    final Object[] table = lpTable();
    if (table == null) return null;
    final int length = endIndex - begin;
    if (length == string.length()) return this.get(string);

    final int basicHash = hasher(string).apply(string, begin, endIndex);
    return getValue(table, basicHash, string, begin, length);
  }

  /**
   * substringHash must equal String.hashCode() of the substring, as hasher(string) computes it.
   * Any other hash silently finds nothing.
   */
  V getSubstring(final String string, final int begin, final int endIndex, final int substringHash) {
    final Object[] table = lpTable();
    if (table == null) return null;
    final int length = endIndex - begin;
    if (length == string.length()) return this.get(string);

    return getValue(table, substringHash, string, begin, length);
  }

  private V getValue(Object[] table, int basicHash, String string, int offset, int length) {
    // Applies the same spreading HashMap uses for keys, folding the high 16 bits into the low
    // ones. The table length is a power of two, so the mask picks the bucket; with length 16, that
    // is the low 4 bits.
    final int hash = basicHash ^ (basicHash >>> 16);
    final int first = hash & (table.length - 1);
    for (Object node = table[first];
        node != null;
        node = lpNodeNext(node)) {

      // The cached hash is compared first, so most nodes in the bucket are rejected without
      // comparing characters.
      if (lpNodeHash(node) == hash
          && lpNodeKey(node).length() == length
          && lpNodeKey(node).regionMatches(
              0,
              string,
              offset,
              length)) {
        return lpNodeValue(node);
      }
    }

    return null;
  }

  private Object[] lpTable() {
    return (Object[]) UNSAFE.getObject(this, TABLE_OFFSET);
  }

  private static int lpNodeHash(final Object node) {
    return UNSAFE.getInt(node, NODE_HASH_OFFSET);
  }

  private static String lpNodeKey(final Object node) {
    return (String) UNSAFE.getObject(node, NODE_KEY_OFFSET);
  }

  @SuppressWarnings("unchecked")
  private V lpNodeValue(final Object node) {
    return (V)UNSAFE.getObject(node, NODE_VALUE_OFFSET);
  }

  private static Object lpNodeNext(final Object node) {
    return UNSAFE.getObject(node, NODE_NEXT_OFFSET);
  }

  /**
   * Hashes a substring updating the hash which results for the hashing of an arbitrary preceding
   * substring as {@code hash * 31**length + basicHash}.
   *
   * @param hash the result of hashing a preceding substring
   * @param length the length to advance by
   * @param basicHash the result of a simple additive hashing; see e.g. {@link String#hashCode()}
   * @return the hash with respect to the considered substring
   */
  static int combineStringHashes(final int hash, final int length, final int basicHash) {
    // Each step computes (r << 5) - r, which is 31 * r, so r ends as hash * 31**length and wraps
    // on overflow as String.hashCode() does. Example: combining "a" (97) with "b" gives 97 * 31 +
    // 98 = 3105, which is "ab".hashCode().
    int r = hash;
    for (int i = 0; i < length; ++i) {
      r = (r << 5) - r;
    }
    return r + basicHash;
  }

  static Hasher hasher(final String string) {
    // -1 is the value left when the coder field could not be found.
    if (STRING_CODER_OFFSET < 0L) {
      // No coder field; the string value is a char[]
      return SubstringMap::java8HashRegion;
    }

    // Whether the string is Latin-1, one byte per char in a byte[]
    final byte coder = lpStringCoder(string);
    if (coder == STRING_LATIN1) {
      return SubstringMap::latin1HashRegion;
    } else {
      // coder == StringUTF16.UTF16
      return SubstringMap::utf16HashRegion;
    }
  }

  private static int java8HashRegion(final String string, int start, int end) {
    final char[] value = (char[]) lpStringValue(string);
    int h = 0;
    for (int i = start; i < end; ++i) {
      // Uses the same formula as String.hashCode(), so the result matches the hashes HashMap
      // stored for the keys.
      h = 31 * h + value[i];
    }
    return h;
  }

  private static int latin1HashRegion(final String string, int start, int end) {
    final byte[] value = (byte[]) lpStringValue(string);
    int h = 0;
    for (int i = start; i < end; ++i) {
      // The mask makes bytes 0x80 and above count as chars 128 to 255 rather than as negative
      // values, matching String.hashCode().
      h = 31 * h + (value[i] & 0xFF);
    }
    return h;
  }

  private static int utf16HashRegion(final String string, int start, int end) {
    final byte[] value = (byte[]) lpStringValue(string);

    // Same char decoding as the StringUTF16 class
    int h = 0;
    for (int i = start; i < end; i++) {
      h = 31 * h + utf16GetChar(value, i);
    }
    return h;
  }

  private static char utf16GetChar(byte[] value, int index) {
    // Each UTF-16 char takes two bytes, so char index i starts at byte 2 * i.
    final int bi = index << 1;
    return (char) ((
          (value[bi] & 0xff) << STRINGUTF16_HI_BYTE_SHIFT)
        | ((value[bi + 1] & 0xff) << STRINGUTF16_LO_BYTE_SHIFT));
  }

  private static Object lpStringValue(final String s) {
    return UNSAFE.getObject(s, STRING_VALUE_OFFSET);
  }

  private static byte lpStringCoder(final String s) {
    return UNSAFE.getByte(s, STRING_CODER_OFFSET);
  }
}
