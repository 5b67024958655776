/*
 * Builds and maintains a tree of byte lengths over a CBOR-encoded value, so that nested values can
 * be found by skipping bytes instead of parsing again. buildIndex runs a streaming CBOR parser
 * once and records, for each array element and each object value, the length of its encoding;
 * object keys get no node. A Cursor then walks the raw bytes in step with the tree. It reads
 * container heads and keys itself, jumps over values by their indexed lengths, and keeps a chain
 * of Marks as its path back to the root. The static append, insert, replace and remove methods use
 * a cursor to find the edit point, patch the children, then add or subtract the changed byte count
 * on every enclosing node, header growth or shrinkage included. Short leaf nodes are shared
 * instances, so an edit that must give one children first swaps in a private copy.
 */
package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.repackaged.jackson.core.JsonParser;
import com.dortaria.repackaged.jackson.core.JsonToken;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORConstants;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * Each node records the byte length of one CBOR data item and, for arrays and objects, one child
 * slot per element or value in encoding order. Nodes are mutable and the edit methods change
 * lengths and children in place, so an index must stay in step with the bytes it describes.
 */
@NotThreadSafe
public final class CborIndex {

    /**
     * Empty child arrays, compared by identity to tell the kinds of node apart.
     */
    private static final CborIndex[] NO_CHILDREN_INTERNED = new CborIndex[0];
    /**
     * Marks a node that has no children and is not interned, such as a root scalar or a long leaf;
     * a nested container that still holds it when closed had no elements.
     */
    private static final CborIndex[] NO_CHILDREN = new CborIndex[0];
    /**
     * Marks a root container that starts with no children, so an empty root array or object keeps
     * a node of its own instead of becoming an interned leaf; remove also resets the root to it.
     */
    private static final CborIndex[] ROOT_NO_CHILDREN = new CborIndex[0];

    /**
     * Leaves shorter than this many bytes are interned: lengths 0 to 255 map to the shared nodes
     * below.
     */
    private static final int INTERNED_LEAF_NODE_LIMIT = 256;

    /**
     * An array of interned leaf nodes, indexed by length.
     */
    private static final CborIndex[] INTERNED_LEAF_NODES = IntStream
            .range(0, INTERNED_LEAF_NODE_LIMIT)
            .mapToObj(n -> new CborIndex(n, NO_CHILDREN_INTERNED))
            .toArray(CborIndex[]::new);

    /**
     * The number of bytes of the whole cbor structure.
     */
    private int length;

    /**
     * An array containing the child indexes, possibly with null entries.
     */
    private CborIndex[] children;

    private CborIndex(int length, CborIndex[] children) {
        this.length = length;
        this.children = children;
    }

    /**
     * Builds a node with no children that is not interned.
     */
    CborIndex(int length) {
        this(length, NO_CHILDREN);
    }

    /**
     * Parses the value once from its start and rejects empty input, where the first token is null.
     * Try-with-resources closes the parser on every path. The first token is already current when
     * processToken runs, so recursion from there builds the whole tree.
     */
    public static CborIndex buildIndex(IBytes value) throws IOException {
        try (CBORParser parser = JacksonContext.createCBORParser(value.asInputStream())) {
            JsonToken t = parser.nextToken();
            if (t == null) {
                throw new IOException("Value did not contain CBOR.");
            }
            return processToken(parser);
        }
    }

    /**
     * Deep-copies an index so that edits to the copy leave the original alone. Interned nodes are
     * returned as they are, because append and insert swap an interned node for a private copy
     * before adding children. Every other node is copied with its length, and each child slot is
     * cloned recursively.
     */
    public static CborIndex cloneIndex(CborIndex index) {
        if (index.isInterned()) {
            return index;
        }
        // The clone starts with NO_CHILDREN, and a child array is allocated only when the source
        // has slots to copy.
        CborIndex clone = new CborIndex(index.length);
        if (index.children.length > 0) {
            clone.children = new CborIndex[index.children.length];
            for (int i = 0; CborIndexArrayFunctions.withinBounds(index.children, i); ++i) {
                clone.children[i] = cloneIndex(index.children[i]);
            }
        }
        return clone;
    }

    public int length() {
        return length;
    }

    /**
     * insert uses this to tell whether an array index points just past the last element.
     */
    public boolean hasNChildren(int n) {
        return CborIndexArrayFunctions.isSize(children, n);
    }

    /**
     * Copies the non-null child slots into a new list, so callers never see gaps in the children
     * array.
     */
    List<CborIndex> getChildren() {
        return Arrays.stream(children).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A node counts as interned exactly when its children array is the shared marker that
     * INTERNED_LEAF_NODES are built with.
     */
    boolean isInterned() {
        return children == NO_CHILDREN_INTERNED;
    }

    /**
     * The cursor starts at the first byte of value, which must be the bytes this index describes.
     */
    public Cursor createCursor(IBytes value) {
        return new Cursor(this, value.asInputStream());
    }

    /**
     * Indexes the token the parser is on and everything it contains. finishToken runs first so the
     * parser has consumed the whole token, which makes its current location the end of the encoded
     * item.
     */
    private static CborIndex processToken(CBORParser p) throws IOException {

        final JsonToken t = p.currentToken();
        p.finishToken();

        if (t.isScalarValue()) {
            // A scalar's length is the byte span from the token's start to the parser's position
            // after it. At offset 0 the scalar is the whole value and gets its own node. Anywhere
            // else it may be an interned leaf: a nested one-byte small integer, for example, maps
            // to INTERNED_LEAF_NODES[1].
            final int start = getTokenStartOffset(p);
            final int end = getCurrentOffset(p);
            return start == 0
                    ? createRootScalarNode(end - start)
                    : createLeafNode(end - start)
                    ;
        }
        if (t == JsonToken.START_OBJECT) {
            return createObjectNode(p);
        }
        if (t == JsonToken.START_ARRAY) {
            return createArrayNode(p);
        }
        // Any other token, such as an end token or a field name where a value is expected, cannot
        // start an item.
        throw new IOException("Invalid CBOR token");

    }

    private static CborIndex createRootScalarNode(int length) {
        return new CborIndex(length);
    }

    /**
     * Lengths under 256 reuse the shared node for that length; longer leaves get a new node.
     */
    private static CborIndex createLeafNode(int length) {
        return length < INTERNED_LEAF_NODES.length
                ? INTERNED_LEAF_NODES[length]
                : new CborIndex(length, NO_CHILDREN)
                ;
    }

    /**
     * Reads elements until END_ARRAY, indexing each one recursively and inserting it at the next
     * slot. The start offset comes from the START_ARRAY token, so the final length covers the
     * head, every element and, for an indefinite-length array, the break byte. A null token means
     * the input ended before the array closed.
     */
    private static CborIndex createArrayNode(CBORParser p) throws IOException {
        assert p.currentToken() == JsonToken.START_ARRAY;
        final int start = getTokenStartOffset(p);
        // Offset 0 means this array is the whole value, so the root marker is chosen and an empty
        // root is not interned.
        CborIndex[] children = start == 0 ? ROOT_NO_CHILDREN : NO_CHILDREN;
        int index = 0;
        while (true) {
            p.nextToken();
            p.finishToken();
            if (p.currentToken() == JsonToken.END_ARRAY) {
                return createStructureNode(p, start, children);
            }
            if (p.currentToken() == null) {
                throw new IOException("Cbor value did not contain closing token for array");
            }
            children = CborIndexArrayFunctions.insert(children, processToken(p), index);
            ++index;
        }
    }

    /**
     * Works like createArrayNode, except that each entry is a FIELD_NAME followed by a value. Only
     * the value gets a child node, so the children follow the order the values appear in. Anything
     * other than a field name or END_OBJECT at an entry boundary is rejected.
     */
    private static CborIndex createObjectNode(CBORParser p) throws IOException {
        assert p.currentToken() == JsonToken.START_OBJECT;
        final int start = getTokenStartOffset(p);
        CborIndex[] children = start == 0 ? ROOT_NO_CHILDREN : NO_CHILDREN;
        int index = 0;
        while (true) {
            p.nextToken();
            p.finishToken();
            if (p.currentToken() == JsonToken.END_OBJECT) {
                return createStructureNode(p, start, children);
            }
            if (p.currentToken() == JsonToken.FIELD_NAME) {
                // Field names are not indexed; only the value that follows is.
                p.nextToken();
                if (p.currentToken() == null) {
                    throw new IOException("Field name in cbor was not followed by a value.");
                }
                children = CborIndexArrayFunctions.insert(children, processToken(p), index);
                ++index;
            } else {
                throw new IOException("Cbor value did not contain closing token for object");
            }
        }
    }

    /**
     * The length runs from the container's first byte to the parser's position after its end
     * token. If no child was inserted, the array is still NO_CHILDREN and the empty nested
     * container becomes a leaf. An empty nested array encoded as one byte, for example, becomes
     * INTERNED_LEAF_NODES[1].
     */
    private static CborIndex createStructureNode(CBORParser p, int start, CborIndex[] children) {
        final int length = getCurrentOffset(p) - start;
        return children == NO_CHILDREN
                ? createLeafNode(length)
                : new CborIndex(length, children)
                ;
    }

    private static int getCurrentOffset(JsonParser p) {
        return (int) p.currentLocation().getByteOffset();
    }

    /**
     * Gives the byte offset where the current token began; callers compare it with 0 to spot the
     * outermost item.
     */
    private static int getTokenStartOffset(JsonParser p) {
        return (int) p.currentTokenLocation().getByteOffset();
    }


    /**
     * This method returns the number of bytes required to read
     * the total length of this CBOR data item. It assumes that
     * the length is encoded in an unsigned integer, not a byte
     * string. Therefore if this item contains a byte string,
     * this length should be added.
     *
     * @param b the initial byte from which the additional length
     *          bytes must be calculated
     * @return the number of additional bytes required to read
     * the length
     */
    public static long uint64ByteLength(int b) {
        // The low five bits of the initial byte are CBOR's additional information. Values 0 to 23
        // hold the length inline and need no extra bytes, while 24 to 27 need 1, 2, 4 or 8 bytes.
        // A suffix of 31 (indefinite length) also gives 0, and 28 to 30 give -1. Example: 0x99 has
        // suffix 25, so 2 more bytes follow.
        int suffix = b & 0x1F;
        if (suffix != 31 && suffix >= 24) {
            if (suffix == 24) {
                return 1;
            } else if (suffix == 25) {
                return 2;
            } else if (suffix == 26) {
                return 4;
            } else if (suffix == 27) {
                return 8;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }


    /**
     * Reads the initial byte from the stream itself, then the argument bytes that follow it.
     */
    static long readUInt64(IBytesInputStream stream) {
        return readUInt64((byte) stream.read(), stream);
    }

    /**
     * Decodes the unsigned argument of a CBOR head whose initial byte was already consumed,
     * reading big-endian bytes as the low five bits require. Example: first byte 0x19 (suffix 25)
     * followed by 0x01 0x00 gives (1 << 8) + 0 = 256. Arguments of 2^63 or more come back negative
     * because a long has no room for them, and the integer readers check for this.
     */
    public static long readUInt64(byte firstByte, IBytesInputStream stream) {
        int constraint = 0x1f;
        int lowerBits = firstByte & constraint;
        if (lowerBits < 24) {
            return lowerBits;
        }
        if (lowerBits == 24) {
            return (stream.read() & 0xFF);
        }
        if (lowerBits == 25) {
            return ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
        }
        if (lowerBits == 26) {
            // The top byte is shifted as a long, so a byte of 0x80 or more does not turn the sum
            // negative the way an int shift would.
            return (0xFFFFFFFFL & ((long) (stream.read() & 0xFF) << 24)) +
                    ((stream.read() & 0xFF) << 16) +
                    ((stream.read() & 0xFF) << 8) +
                    (stream.read() & 0xFF);
        }
        if (lowerBits == 27) {
            // Each byte above the low 32 bits is widened to long before shifting; the lower three
            // fit in int shifts.
            return ((long) (stream.read() & 0xFF) << 56)
                    + ((long) (stream.read() & 0xFF) << 48)
                    + ((long) (stream.read() & 0xFF) << 40)
                    + ((long) (stream.read() & 0xFF) << 32)
                    + ((long) (stream.read() & 0xFF) << 24)
                    + ((stream.read() & 0xFF) << 16)
                    + ((stream.read() & 0xFF) << 8)
                    + (stream.read() & 0xFF)
                    ;
        }
        // Suffixes 28 to 31, the indefinite-length marker included, carry no numeric argument.
        throw new IllegalArgumentException("Could not read length of CBOR token.");
    }


    /**
     * Joins two big-endian bytes into an IEEE half-precision bit pattern and widens it to a float.
     */
    public static float readFloat16(IBytesInputStream stream) {
        int one = stream.read();
        int two = stream.read();
        int binary16 = (one << 8) | two;
        return Float.intBitsToFloat(binary16ToBinary32(binary16));
    }

    /**
     * Moves the sign, exponent and mantissa into single-precision positions and rebiases the
     * exponent from 15 to 127 by adding 0x70 (112). Example: 0x3C00 has e = 15 and m = 0, so e
     * becomes 127 and the result is 0x3F800000, which is 1.0f.
     */
    private static int binary16ToBinary32(int x) {
        int s = (x & 0x8000) << 16;           // sign
        int e = (x >> 10) & 0x001f;           // exponent
        int m = x & 0x03ff;                   // mantissa

        // Setting 0x8F makes the final exponent 0x8F + 0x70 = 0xFF, the single-precision all-ones
        // exponent, so infinity or NaN keeps its mantissa.
        if (e == 0x1F) {
            e = 0x8F;                       // All-1s exponent (Infinity/NaN) case
        } else if (e == 0) {
            if (m == 0) {
                // -0x70 cancels the later +0x70, so a zero keeps an all-zero exponent and only its
                // sign.
                e = -0x70;                       // Zero
            } else {
                // n ^ 31 is the position of the highest set bit of m, so shift moves that bit to
                // bit 10, where the mask drops it as the implicit leading one. Example: m = 1
                // gives shift 10, m becomes 0 and e becomes -9. The packed exponent is then 103,
                // and the value is 2^-24.
                int n = Integer.numberOfLeadingZeros(m);
                int shift = 10 - (n ^ 31);
                m = (m << shift) & 0x03ff; // Normalize
                e -= shift - 1;            // Denormalized number but stored as normalized float
            }
        }

        e += 0x70;                      // Adjust and pack exponent
        // Puts the exponent in bits 23 to 30 and the 10 mantissa bits at the top of the 23-bit
        // field.
        return s | e << 23 | m << 13;

    }


    /**
     * Reads four big-endian bytes as IEEE single precision.
     */
    private static float readFloat32(IBytesInputStream stream) {
        int one = stream.read() & 0xFF;
        int two = stream.read() & 0xFF;
        int three = stream.read() & 0xFF;
        int four = stream.read() & 0xFF;
        int asInt = one << 24 | two << 16 | three << 8 | four;
        return Float.intBitsToFloat(asInt);
    }

    /**
     * Reads eight big-endian bytes as IEEE double precision; each byte is held as a long so that
     * shifts past 31 bits keep their value.
     */
    private static double readDouble(IBytesInputStream stream) {
        long one = stream.read() & 0xFF;
        long two = stream.read() & 0xFF;
        long three = stream.read() & 0xFF;
        long four = stream.read() & 0xFF;
        long five = stream.read() & 0xFF;
        long six = stream.read() & 0xFF;
        long seven = stream.read() & 0xFF;
        long eight = stream.read() & 0xFF;
        long asLong = one << 56 | two << 48 | three << 40 | four << 32 |
                five << 24 | six << 16 | seven << 8 | eight;
        return Double.longBitsToDouble(asLong);
    }


    /**
     * Reads a whole text string item, initial byte included, and returns its raw UTF-8 bytes
     * without decoding them.
     */
    static byte[] readCborString(IBytesInputStream stream) {

        final byte first = (byte) stream.read();

        // 0x7F starts an indefinite-length text string
        if (first == 127) {
            return readIndefiniteLengthCborString(stream);
        }
        return readDefiniteLengthCborString(stream, first);

    }

    /**
     * Joins the chunks of an indefinite-length string. Each chunk has its own head, so its length
     * is read with readUInt64 from that chunk's first byte. Empty chunks add nothing.
     */
    private static byte[] readIndefiniteLengthCborString(IBytesInputStream stream) {

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        while (true) {
            int first = stream.read();

            // The 0xFF break byte ends the chunks
            if (first == 255) {
                break;
            }

            int byteLength = (int) readUInt64((byte) first, stream);
            if (byteLength > 0) {
                byte[] result = new byte[byteLength];
                int length = stream.read(result);
                assert length == byteLength;
                out.write(result);
            }
        }

        return out.toByteArray();

    }

    /**
     * The argument of the initial byte is the byte count; zero gives an empty array without
     * reading anything.
     */
    private static byte[] readDefiniteLengthCborString(IBytesInputStream stream, byte first) {
        int byteLength = (int) readUInt64(first, stream);
        if (byteLength > 0) {
            byte[] result = new byte[byteLength];
            int length = stream.read(result);
            assert length == byteLength;
            return result;
        }
        return new byte[0];
    }

    /**
     * Cbor indexes are contiguous, so a pointer into the buffer that walks through each index value will be able to find all sub structures.
     */
    @NotThreadSafe
    public static final class Cursor {

        /**
         * Holds the same bytes that the root node describes. All navigation moves this stream
         * forward, and marks rewind it.
         */
        private final IBytesInputStream stream;
        private final CborIndex rootNode;

        // Current state of the pointer.
        /**
         * The initial byte of the current data item.
         */
        private byte firstByte;

        /**
         * The index of the current child within its container, or -1 before
         * the first child has been entered.
         */
        private int position;

        /**
         * The byte length of the key last read, or 0 for array elements.
         */
        private int keyLength;

        /**
         * Node of the item the cursor is on: the container itself before it is entered, and the
         * current child after moveNext steps in.
         */
        private CborIndex currentNode;

        /**
         * Mark of the item last entered or found, chained through parent to the root's Mark, whose
         * parent is null. While the cursor walks a container, context.index is that container and
         * supplies the children moveNext steps through.
         */
        private Mark context;

        /**
         * Starts on the root item with position -1, so the first moveNext enters it. The root
         * context is recorded while context is still null, which makes it the end of every parent
         * chain.
         */
        private Cursor(CborIndex startingNode, IBytesInputStream stream) {
            this.stream = stream;
            rootNode = startingNode;
            currentNode = startingNode;
            firstByte = peekByte();
            position = -1;
            keyLength = 0;
            context = recordMark();
        }

        /**
         * Finds the required name or index.
         *
         * @param segment field or index into an array
         * @return true if the name was found
         */
        public boolean find(JSONPointer.Segment segment) {
            // A failed lookup restores the whole cursor state, so the cursor stays where it was.
            Mark mark = recordMark();
            boolean found = findInternal(segment);
            if (!found) {
                resetToMark(mark);
            }
            return found;
        }

        /**
         * Searches only inside a container. The container's state is saved as a fresh context with
         * the same parent, position goes back to -1, and moveNext then steps through the direct
         * children in order, checking each key or array index against the segment. On a match the
         * child's Mark becomes the new context, with the stream just past any key. A container
         * child gets position -1 so that a following segment searches inside it.
         */
        private boolean findInternal(JSONPointer.Segment segment) {

            if (type() != NodeType.SCALAR) {

                context = new Mark(
                        context.parent,
                        currentNode,
                        stream.recordMark(),
                        firstByte,
                        position,
                        keyLength
                );

                if ((position != -1) && CborIndexArrayFunctions.withinBounds(currentNode.children, position)) {
                    // there was an attempt to search while on a top level element.
                    // so the behaviour of this is to move into the nested value before
                    // starting the search
                    currentNode = currentNode.children[position];
                }

                position = -1;

                // The key is encoded once, so each object key can be compared as raw bytes.
                byte[] segmentKeyUTF8 = CharsetUtils.stringToBytesUTF8(segment.key());

                // Attempt to find key from seek position
                while (moveNext()) {
                    if (consumeKeyMatchingSegment(segment, segmentKeyUTF8)) {
                        context = recordMark();
                        if (type() != NodeType.SCALAR) {
                            position = -1;
                        }
                        return true;
                    }
                }

            }

            return false;

        }

        /**
         * For an object, the key is read from the stream, compared and consumed, which leaves the
         * stream at the value. For an array nothing is read, and the child index is compared with
         * the segment's index. An indefinite-length key is read whole; a definite one is compared
         * in place with nextBytesEqual and then skipped. A zero-length key matches only an empty
         * segment key.
         */
        private boolean consumeKeyMatchingSegment(JSONPointer.Segment segment, byte[] segmentKeyUTF8) {
            if (CBORConstants.hasMajorType(5, context.firstByte)) {
                int before = stream.available();
                try {
                    if (peekByte() == 127) {
                        return Arrays.equals(readCborString(stream), segmentKeyUTF8);
                    } else {
                        int byteLength = (int) readUInt64(stream);
                        if (byteLength > 0) {
                            boolean result = byteLength == segmentKeyUTF8.length && stream.nextBytesEqual(segmentKeyUTF8);
                            long skipped = stream.skip((long) byteLength);
                            assert skipped == byteLength;
                            return result;
                        }
                        return segment.key().isEmpty();
                    }
                } finally {
                    // Runs whether or not the key matched. firstByte becomes the value's initial
                    // byte, and keyLength the number of key bytes consumed: 4 for the text key
                    // "abc" (head 0x63 plus three bytes).
                    firstByte = peekByte();
                    keyLength = before - stream.available();
                }
            } else {
                keyLength = 0;
                return position == segment.index();
            }
        }

        /**
         * The root pointer searches nothing and returns true; for a container whose position is
         * not -1, the current state becomes the context and position returns to -1. Other pointers
         * resolve segment by segment, and a failure at any segment restores the state from before
         * the first one.
         */
        public boolean find(JSONPointer pointer) {
            if (pointer == JSONPointer.ROOT) {
                if (type() != NodeType.SCALAR) {
                    if (position != -1) {
                        context = recordMark();
                        position = -1;
                    }
                }
                return true;
            }
            Mark mark = recordMark();
            boolean found = findInternal(pointer);
            if (!found) {
                resetToMark(mark);
            }
            return found;

        }

        private boolean findInternal(JSONPointer pointer) {
            for (JSONPointer.Segment segment : pointer.segments()) {
                if (!findInternal(segment)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Steps to the next child of the current container and reads its key: an object yields the
         * key string, an array the element index as a CborLong. Returns null when no child
         * follows. After a non-null result the stream sits at the child's value, ready for
         * readScalar or readValueCopy.
         */
        public CborScalar next() {
            return this.moveNext() ? readKey() : null;
        }

        /**
         * Positions the stream at the next child, which needs more than one byte left to start.
         * With position -1 it first skips the container head, for example two bytes for 0x98
         * followed by a one-byte count. Otherwise it skips the current child by its indexed
         * length, which assumes any key was already consumed. When the container has no more
         * children, the stack is popped and false is returned.
         */
        private boolean moveNext() {
            if (currentNode != null && this.stream.available() > 1) {
                boolean valueSkipped;
                if (position == -1) {
                    // Entering the structure
                    skipInitialBytes();
                    valueSkipped = false;
                } else {
                    // moving to next item
                    long skipped = this.stream.skip((long) currentNode.length);
                    assert currentNode.length == skipped;
                    valueSkipped = true;
                    if (this.stream.available() == 0) {
                        return false;
                    }
                    this.firstByte = this.peekByte();
                }
                ++position;
                // Child nodes come from the context's index, so the index and the bytes must stay
                // in step for the skips to land on item boundaries.
                if (CborIndexArrayFunctions.withinBounds(context.index.children, position)) {
                    currentNode = context.index.children[position];
                    return true;
                } else {
                    this.popStackAndMoveToNext(valueSkipped);
                }

            }
            return false;

        }

        /**
         * keyLength records how many bytes the key took; remove later adds this to the bytes it
         * subtracts.
         */
        private CborScalar readKey() {
            if (CBORConstants.hasMajorType(5, context.firstByte)) {
                int before = this.stream.available();
                try {
                    return new CborString(readCborString(this.stream));
                } finally {
                    this.firstByte = this.peekByte();
                    this.keyLength = before - this.stream.available();
                }
            }
            keyLength = 0;
            return new CborLong(position);
        }

        /**
         * Leaves a finished container. It skips the 0xFF break byte of an indefinite-length
         * container, returns to the parent's context and moves to the sibling after the finished
         * container. If that sibling exists, its key is read and it becomes the context. Otherwise
         * the parent is finished too, so the current value is skipped if needed and the pop
         * repeats upward until the root context, whose parent is null, stops it.
         */
        private void popStackAndMoveToNext(boolean valueSkipped) {

            if (context.parent == null) {
                return;
            }

            if (lowerBits(context.firstByte) == 31 && this.stream.available() > 0) {
                // The end of an indefinite length list or object nested inside some type T
                // If terminated by 0xFF, then we can skip past
                // assert that T is an array or object
                assert CBORConstants.hasMajorType(5, context.firstByte)
                        || CBORConstants.hasMajorType(4, context.firstByte);
                long skipped = this.stream.skip(1);
                assert skipped == 1;
                firstByte = peekByte();
            }
            // context.position is the slot the finished container held in its parent, so adding
            // one names its next sibling.
            position = context.position + 1;
            context = context.parent;
            if (context != null && CborIndexArrayFunctions.withinBounds(context.index.children, position)) {
                currentNode = context.index.children[position];

                if (lowerBits(firstByte) != 31) {
                    // The field name is not present in the index
                    // so we are reading it again.
                    readKey();
                }

                context = recordMark();
                if (type() != NodeType.SCALAR) {
                    position = -1;
                }
            } else {
                if (!valueSkipped) {
                    // Skipping the value here.
                    long skipped = stream.skip(currentNode.length);
                    assert skipped == currentNode.length;
                }
                this.popStackAndMoveToNext(true);
            }

        }


        /**
         * mark.parent holds the context that was current when the mark was recorded, so restoring
         * it puts the cursor back on the same container path.
         */
        public void resetToMark(Mark mark) {
            context = mark.parent;
            keyLength = mark.keyLength;
            currentNode = mark.index;
            firstByte = mark.firstByte;
            position = mark.position;
            stream.resetToMark(mark.streamMark);
        }

        /**
         * Takes a snapshot of the cursor and the stream, and the current context becomes the
         * mark's parent. Marks taken this way also serve as contexts, which is why a found child's
         * mark points to its container.
         */
        public Mark recordMark() {
            return new Mark(
                    context,
                    currentNode,
                    stream.recordMark(),
                    firstByte,
                    position,
                    keyLength
            );
        }

        /**
         * Skips a container's initial byte and its count bytes, one plus uint64ByteLength in all,
         * so an indefinite-length head is one byte. Returns the number of bytes skipped.
         */
        private int skipInitialBytes() {
            long initialBytesCount = uint64ByteLength(firstByte) + 1L;
            long skipped = stream.skip(initialBytesCount);
            firstByte = peekByte();
            return (int) skipped;
        }


        /**
         * Kinds that type() reports, read from the major type of firstByte.
         */
        public enum NodeType {
            SCALAR,
            OBJECT,
            ARRAY,
            ;
        }

        /**
         * Major type 4 is an array and 5 a map; anything else, strings and simple values included,
         * counts as a scalar.
         */
        public NodeType type() {
            if (CBORConstants.hasMajorType(4, firstByte)) {
                return NodeType.ARRAY;
            } else if (CBORConstants.hasMajorType(5, firstByte)) {
                return NodeType.OBJECT;
            } else {
                return NodeType.SCALAR;
            }
        }

        /**
         * Read single non-tabular value
         *
         * @return the scalar at the current position
         * @throws InvalidCborException if the value is not a supported scalar
         */
        public CborScalar readScalar() throws InvalidCborException {
            // The stream is marked before the read and reset after it, so the cursor stays at the
            // start of the value and the value can be read again or copied. Text strings are major
            // type 3; a byte string, major type 2, falls through to the else branch and throws.
            stream.mark(0);
            try {
                if (CBORConstants.hasMajorType(3, firstByte)) {
                    return new CborString(readCborString(stream));
                } else {
                    return readNonStringScalar();
                }
            } finally {
                stream.reset();
            }
        }

        /**
         * Each branch first skips the initial byte, because readUInt64 and the float readers take
         * only the argument bytes from the stream. Under major type 7, 20 and 21 are false and
         * true, 22 is null, and 25 to 27 are half, single and double floats, all returned as
         * CborDouble.
         */
        private CborScalar readNonStringScalar() throws InvalidCborException {
            if (CBORConstants.hasMajorType(0, firstByte)) {
                return readPositiveInteger();
            } else if (CBORConstants.hasMajorType(1, firstByte)) {
                return readNegativeInteger();
            } else if (CBORConstants.hasMajorType(7, firstByte)) {
                long skipped = stream.skip(1L);
                assert skipped == 1L;
                switch (lowerBits(firstByte)) {
                    case 20:
                        return CborBoolean.FALSE;
                    case 21:
                        return CborBoolean.TRUE;
                    case 22:
                        return CborNull.INSTANCE;
                    case 25:
                        return new CborDouble(readFloat16(stream));
                    case 26:
                        return new CborDouble(readFloat32(stream));
                    case 27:
                        return new CborDouble(readDouble(stream));
                    default:
                        throw new InvalidCborException("Unsupported  major type 7, minor type " + lowerBits(firstByte));
                }
            } else {
                throw new InvalidCborException("Unsupported major type " + ((firstByte & 0b11100000) >> 5));
            }
        }

        /**
         * CBOR stores a negative integer v as the argument -1 - v, so the result is minus
         * (argument + 1): argument 9 gives -10.
         */
        private CborScalar readNegativeInteger() throws InvalidCborException {
            long skipped = stream.skip(1);
            assert skipped == 1L;
            long value = readUInt64(firstByte, stream);
            value = value + 1L;
            // An argument of 2^63 - 1 overflows the addition to Long.MIN_VALUE, which is exactly
            // the wanted -2^63, so it is returned before the negative-value check.
            if (value == Long.MIN_VALUE) {
                return new CborLong(Long.MIN_VALUE);
            }
            if (value < 0L) {
                throw new InvalidCborException("Negative integer out of range " + value);
            }
            return new CborLong(-value);
        }

        private CborScalar readPositiveInteger() throws InvalidCborException {
            long skipped = stream.skip(1);
            assert skipped == 1L;
            long uint64 = readUInt64(firstByte, stream);
            // Arguments of 2^63 and above do not fit a signed long and read as negative, so they
            // are rejected.
            if (uint64 < 0L) {
                throw new InvalidCborException("Integer out of range");
            }
            return new CborLong(uint64);
        }

        /**
         * Read nested cbor scalar value
         *
         * @param pointer to the inner field
         * @return the scalar found at the pointer
         * @throws InvalidCborException if no value is found or it is not a supported scalar
         */
        public CborScalar readScalar(JSONPointer pointer) throws InvalidCborException {
            // Searches from the current position and restores the cursor afterwards, whether or
            // not the pointer resolved.
            Mark mark = recordMark();
            try {
                if (findInternal(pointer)) {
                    return readScalar();
                }
                throw new InvalidCborException("No value found at " + pointer);
            } finally {
                resetToMark(mark);
            }
        }

        /**
         * Copies currentNode.length bytes starting at the stream position, which must be the
         * value's first byte, then resets the stream so the cursor does not move.
         */
        public IBytes readValueCopy() {
            byte[] buffer = new byte[currentNode.length];
            stream.mark(0);
            int count = stream.read(buffer, 0, buffer.length);
            assert count == buffer.length;
            stream.reset();
            return IBytes.toIBytes(buffer);
        }

        /**
         * Returns null instead of throwing when the pointer does not resolve; the cursor is
         * restored either way.
         */
        public IBytes readValueCopy(JSONPointer pointer) {
            Mark mark = recordMark();
            try {
                return findInternal(pointer) ? readValueCopy() : null;
            } finally {
                resetToMark(mark);
            }
        }

        /**
         * Takes currentNode.length bytes from the stream's current position through the stream's
         * toBytes, where readValueCopy fills a new array.
         */
        public IBytes readValueShared() {
            return stream.toBytes(currentNode.length);
        }

        /**
         * Number of bytes the key most recently read took up, or 0 after an array element.
         */
        public int keyLength() {
            return keyLength;
        }

        public int position() {
            // While position is -1 the cursor is on the container itself, so this reports the
            // container's own slot in its parent, kept in context. replaceInternedLeafNode relies
            // on this.
            return position == -1 ? context.position : position;
        }

        public CborIndex currentNode() {
            return currentNode;
        }

        public int offset() {
            // Counts the bytes consumed since the start, on the assumption that the stream holds
            // exactly the root value: root length 10 with 7 bytes left gives 3.
            return rootNode.length - stream.available();
        }

        public boolean equalValues(Cursor other) {
            // Compares the encodings of the two current values: first their lengths, then the
            // bytes of both streams.
            return currentNode().length == other.currentNode().length
                    &&
                    stream.nextBytesEqual(other.stream, currentNode.length)
                    ;
        }

        private byte readByte() {
            return (byte) stream.read();
        }

        private byte peekByte() {
            stream.mark(0);
            try {
                return readByte();
            } finally {
                stream.reset();
            }
        }


        /**
         * Snapshot of cursor state that doubles as a context frame. parent is the enclosing frame
         * or, for a saved mark, the context to restore. index is not final because
         * replaceInternedLeafNode swaps in a private node.
         */
        public static final class Mark {

            private Mark(
                    Mark parent,
                    CborIndex index,
                    Object streamMark,
                    byte firstByte,
                    int position,
                    int keyLength
            ) {
                this.index = index;
                this.streamMark = streamMark;
                this.firstByte = firstByte;
                this.position = position;
                this.keyLength = keyLength;
                this.parent = parent;
            }

            private CborIndex index;
            private final Object streamMark;
            private final int position;
            private final int keyLength;
            private final byte firstByte;
            private final Mark parent;


        }


    }

    /**
     * Returns the additional-information field; 31 marks an indefinite-length item, ended by a
     * 0xFF break byte.
     */
    public static byte lowerBits(byte b) {
        return (byte) (b & 0b0001_1111);
    }

    /**
     * Raised by the edit methods when the pointer does not resolve or the target cannot be edited;
     * it carries no cause.
     */
    public static class IndexModificationException extends CheckedDiffusionException {
        public IndexModificationException(String message) {
            super(message, null);
        }
    }

    public static void append(JSONPointer pointer, IBytes value, CborIndex index, int keyLength,
            CborIndex insertedIndex) throws IndexModificationException {
        // Adds insertedIndex as the last child of the container at pointer. keyLength is counted
        // into the growth along with the value's length. Every context from the container up to
        // the root grows by that sum plus any extra count bytes. Example: a definite-length array
        // of 23 items gains a 24th, the count no longer fits the initial byte, and the growth is
        // insertedIndex.length + keyLength + 1.
        final Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer)) {
            throw new IndexModificationException("Append can not find object'" + pointer + '\'');
        }
        if (cursor.type() == Cursor.NodeType.SCALAR) {
            throw new IndexModificationException("Can not append to scalar.");
        }
        // An interned empty container is shared with other indexes, so it is replaced before
        // children are added.
        if (cursor.currentNode.isInterned()) {
            replaceInternedLeafNode(cursor);
        }
        cursor.currentNode.children = CborIndexArrayFunctions.append(cursor.currentNode.children, insertedIndex);
        final int resizeLength = keyLength + insertedIndex.length
                + correctForInitialBitsIncrement(
                        cursor.firstByte,
                        CborIndexArrayFunctions.size(cursor.currentNode.children));
        // After find, cursor.context is the container's own frame, so the loop covers the
        // container and all its ancestors.
        for (Cursor.Mark context = cursor.context; context != null; context = context.parent) {
            context.index.length += resizeLength;
        }
    }

    /**
     * Interned nodes are shared, so one that is about to gain children is
     * swapped for a private copy first.
     */
    private static void replaceInternedLeafNode(Cursor cursor) {
        // The replacement has the same length and no children. It is written into the parent's
        // slot given by position(), which for a container being entered is its slot in that
        // parent. Updating context.index as well makes the length loops in append and insert grow
        // the replacement, not the shared node.
        final CborIndex replacement = new CborIndex(cursor.currentNode.length);
        final CborIndex parent = cursor.context.parent.index;
        parent.children[cursor.position()] = replacement;
        cursor.currentNode = replacement;
        cursor.context.index = replacement;
    }

    public static void insert(JSONPointer pointer, IBytes value, CborIndex index, CborIndex insertedIndex)
            throws IndexModificationException {
        // Inserting at the root copies length and children into the existing root object, so
        // references to it stay valid. Otherwise the parent container is found first. An array
        // with "-" or with an index equal to its child count gets the new node at its end; any
        // other segment must resolve to an existing element, and the node is inserted at that
        // element's position. The container and its ancestors then grow by the new value's length
        // plus any head growth, with no key bytes added.
        if (pointer.equals(JSONPointer.ROOT)) {
            index.length = insertedIndex.length;
            index.children = insertedIndex.children;
            return;
        }
        final Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer.parent())) {
            throw new IndexModificationException(
                    "Insert did not find containing structure '" + pointer.parent() + '\'');
        }
        // Captured before the second find, so the growth loop starts at the container and not at
        // the found element.
        Cursor.Mark context = cursor.context;
        final JSONPointer.Segment lastSegment = pointer.lastSegment();
        final int resizeLength;
        if (cursor.type() == Cursor.NodeType.ARRAY
                && ("-".equals(lastSegment.key()) || cursor.currentNode.hasNChildren(lastSegment.index()))) {
            // Inserting at the end of an array
            if (cursor.currentNode.isInterned()) {
                replaceInternedLeafNode(cursor);
            }
            cursor.currentNode.children = CborIndexArrayFunctions.append(cursor.currentNode.children, insertedIndex);
            resizeLength = insertedIndex.length
                    + correctForInitialBitsIncrement(
                            cursor.firstByte,
                            CborIndexArrayFunctions.size(cursor.currentNode.children));
        } else {
            if (!cursor.find(lastSegment)) {
                throw new IndexModificationException("Insert did not find last element from '" + pointer + '\'');
            }
            // The found element's frame has the container as its parent, and position() is the
            // element's slot there.
            final Cursor.Mark parent = cursor.context.parent;
            parent.index.children = CborIndexArrayFunctions.insert(
                    parent.index.children,
                    insertedIndex,
                    cursor.position());
            resizeLength = insertedIndex.length
                    + correctForInitialBitsIncrement(
                            parent.firstByte,
                            CborIndexArrayFunctions.size(parent.index.children));
        }
        for (; context != null; context = context.parent) {
            context.index.length += resizeLength;
        }
    }

    public static void replace(JSONPointer pointer, IBytes value, CborIndex index, CborIndex insertedIndex)
            throws IndexModificationException {
        // Puts insertedIndex in the parent slot of the node at pointer, then adjusts the parent
        // and every ancestor by the length difference. The child count does not change, so no head
        // bytes move. Example: replacing a 5-byte value with an 8-byte one adds 3. The root case
        // copies the new length and children into the existing root.
        if (pointer.equals(JSONPointer.ROOT)) {
            index.length = insertedIndex.length;
            index.children = insertedIndex.children;
            return;
        }
        final Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer)) {
            throw new IndexModificationException("Replace did not find element '" + pointer + '\'');
        }
        Cursor.Mark context = cursor.context.parent;
        // cursor.context.position is the slot recorded when the element was matched.
        context.index.children[cursor.context.position] = insertedIndex;
        final long length = insertedIndex.length - cursor.currentNode.length;
        for (; context != null; context = context.parent) {
            context.index.length += length;
        }
    }

    public static void remove(JSONPointer pointer, IBytes value, CborIndex index) throws IndexModificationException {
        // Removing the root empties the tree: length 0, with the root marker for no children.
        // Otherwise the element's node is deleted from its parent. The parent and every ancestor
        // then shrink by the element's length, the key bytes the cursor consumed when matching it,
        // and any count bytes saved.
        if (pointer.equals(JSONPointer.ROOT)) {
            index.length = 0;
            index.children = ROOT_NO_CHILDREN;
            return;
        }
        final Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer)) {
            throw new IndexModificationException("Remove could not find element '" + pointer + '\'');
        }
        Cursor.Mark context = cursor.context.parent;
        final int position = cursor.context.position;
        final int removedLength = context.index.children[position].length;
        CborIndexArrayFunctions.delete(context.index.children, position);
        // Example: deleting a 3-byte value under the 4-byte key "abc" from a definite-length map
        // that is left with 23 entries removes 3 + 4 + 1 = 8 bytes.
        final long length = removedLength + cursor.keyLength
                + correctForInitialBitsDeincrement(
                        context.firstByte,
                        CborIndexArrayFunctions.size(context.index.children));
        for (; context != null; context = context.parent) {
            context.index.length -= length;
        }
    }

    /**
     * The extra header bytes a definite-length container needs when its
     * item count grows to {@code size}. Indefinite-length containers carry
     * no count.
     */
    private static int correctForInitialBitsIncrement(byte firstByte, int size) {
        // Example: an array that grows from 23 to 24 items moves its count from the initial byte
        // into one extra byte. At 256 the count needs two bytes instead of one, and at 65536 four
        // instead of two.
        if (lowerBits(firstByte) == 31) {
            return 0;
        }
        if (size == 24 || size == 256) {
            return 1;
        }
        if (size == 65536) {
            return 2;
        }
        return 0;
    }

    /**
     * The header bytes a definite-length container saves when its item
     * count shrinks to {@code size}. Indefinite-length containers carry
     * no count.
     */
    private static int correctForInitialBitsDeincrement(byte firstByte, int size) {
        // Mirrors the increment case but is checked after the count has dropped: 23, 255 and 65535
        // are the first sizes that fit the smaller count form.
        if (lowerBits(firstByte) == 31) {
            return 0;
        }
        if (size == 23 || size == 255) {
            return 1;
        }
        if (size == 65535) {
            return 2;
        }
        return 0;
    }

}
