package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.repackaged.jackson.core.JsonToken;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORConstants;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * Structure that represents the indexing of a CBOR blob to enable path based
 * navigation.
 * <p>
 * The structure is recursive. Each node records the byte length of its CBOR
 * fragment and, for arrays and objects, an array of the same structure
 * representing the values it contains.
 */
@NotThreadSafe
public final class CborIndex {

    /**
     * Empty child arrays act as sentinels compared by identity, so these three must stay distinct
     * objects. NO_CHILDREN_INTERNED marks shared interned leaves. NO_CHILDREN marks an unshared
     * node without children. ROOT_NO_CHILDREN keeps an empty root array or map from being turned
     * into an interned leaf.
     */
    private static final CborIndex[] NO_CHILDREN_INTERNED = new CborIndex[0];
    private static final CborIndex[] NO_CHILDREN = new CborIndex[0];
    private static final CborIndex[] ROOT_NO_CHILDREN = new CborIndex[0];

    /**
     * Shared leaves for lengths 0 to 255, used by every index. They must never be mutated: append
     * and insert swap one for a private node first, and cloneIndex returns them as they are.
     */
    private static final CborIndex[] INTERNED_LEAF_NODES =
            IntStream.range(0, 256)
                .mapToObj(n -> new CborIndex(n, NO_CHILDREN_INTERNED))
                .toArray(CborIndex[]::new);

    private CborIndex[] children;

    private int length;

    private CborIndex(int length, CborIndex[] children) {
        this.length = length;
        this.children = children;
    }

    /**
     * Creates a node without children that is not interned.
     * @param length Length of the CBOR fragment rooted at this point.
     */
    CborIndex(int length) {
        this(length, NO_CHILDREN);
    }

    /**
     * Builds an index for the given value.
     * @param value "Serialised" CBOR.
     * @return The index.
     * @throws IOException if the bytes couldn't be parsed.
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
     * Creates a copy of this index.
     * @return A copy of this index.
     */
    public CborIndex cloneIndex() {
        // Interned nodes are shared and never mutated, so they are returned rather than copied.
        if (isInterned()) {
            return this;
        } else {
            CborIndex[] clonedChildren;
            if (children.length > 0) {
                clonedChildren = new CborIndex[children.length];
                for (int i = 0; CborIndexArrayFunctions.withinBounds(children, i); i++) {
                    clonedChildren[i] = children[i].cloneIndex();
                }
            } else {
                clonedChildren = NO_CHILDREN;
            }

            return new CborIndex(length, clonedChildren);
        }
    }

    /**
     * Length of the CBOR represented by this node.
     * @return length.
     */
    public int length() {
        return length;
    }

    /**
     * Determines if this node has the specified number of child nodes. For
     * example, if this is a tree for "["whatever", false, 3]" this method
     * should return {@code true} for {@code n = 3}.
     * @param n
     *            Number children to test this node has.
     * @return {@code true} if this node has {@code n} children.
     */
    public boolean hasNChildren(int n) {
        return CborIndexArrayFunctions.isSize(children, n);
    }

    /**
     * @return A list of all non-null children.
     */
    List<CborIndex> getChildren() {
        // Null slots in the array are left out.
        return Arrays.stream(children).filter(Objects::nonNull).toList();
    }

    boolean isInterned() {
        return children == NO_CHILDREN_INTERNED;
    }

    /**
     * Creates a query on this cbor index.
     * @param value the CBOR bytes used to create this index.
     * @return a query that can be used to traverse and perform other query
     * actions on the cbor.
     */
    public Cursor createCursor(IBytes value) {
        return new Cursor(this, value.asInputStream());
    }

    /**
     * Given a CBORParser positioned on a token, builds a CBOR tree node
     * for that (structured in the case of objects or arrays) token.
     * @param p
     *            CBOR Parser, positioned on the token to process.
     * @return The node for the token.
     * @throws IOException
     *             will be thrown if the CBOR stream does not contain a structure
     *             that can be understood.
     */
    private static CborIndex processToken(CBORParser p) throws IOException {
        JsonToken t = p.currentToken();
        // Jackson may parse token content lazily; finishing the token makes the current location
        // point past its last byte, which the length calculations rely on.
        p.finishToken();
        if (t.isScalarValue()) {
            int start = getTokenStartOffset(p);
            int end = getCurrentOffset(p);
            // A start offset of 0 means the scalar is the whole value. The root gets its own node
            // because insert and replace at the root overwrite its length and children in place,
            // which must not touch a shared interned node.
            return start == 0
                    ? createRootScalarNode(end - start)
                    : createLeafNode(end - start);
        } else if (t == JsonToken.START_OBJECT) {
            return createObjectNode(p);
        } else if (t == JsonToken.START_ARRAY) {
            return createArrayNode(p);
        } else {
            throw new IOException("Invalid CBOR token");
        }
    }

    /**
     * Creates nodes for scalar root values. These are never interned.
     * @param length
     *            Scalar's length.
     * @return Index for a scalar.
     */
    private static CborIndex createRootScalarNode(int length) {
        return new CborIndex(length);
    }

    /**
     * Creates a leaf node, interned for short lengths.
     * @param length
     *            Length of the token in the byte stream.
     * @return The index node.
     */
    private static CborIndex createLeafNode(int length) {
        // For example a 3-byte string gets INTERNED_LEAF_NODES[3], while a 300-byte one gets its
        // own node.
        return length < INTERNED_LEAF_NODES.length
                ? INTERNED_LEAF_NODES[length]
                : new CborIndex(length, NO_CHILDREN);
    }

    private static CborIndex createArrayNode(CBORParser p) throws IOException {
        assert p.currentToken() == JsonToken.START_ARRAY;
        int start = getTokenStartOffset(p);
        boolean isRoot = start == 0;
        // ROOT_NO_CHILDREN rather than NO_CHILDREN stops createStructureNode from interning an
        // empty root container.
        CborIndex[] children = isRoot ? ROOT_NO_CHILDREN : NO_CHILDREN;
        int i = 0;
        for (;;) {
            JsonToken t = p.nextToken();
            p.finishToken();
            if (t == JsonToken.END_ARRAY) {
                break;
            } else if (t == null) {
                //incomplete array encountered.
                throw new IOException("Cbor value did not contain closing token for array");
            }
            children = CborIndexArrayFunctions.insert(children, processToken(p), i++);
        }

        return createStructureNode(p, start, children);
    }

    private static CborIndex createObjectNode(CBORParser p) throws IOException {
        assert p.currentToken() == JsonToken.START_OBJECT;
        int start = getTokenStartOffset(p);
        boolean isRoot = start == 0;
        CborIndex[] children = isRoot ? ROOT_NO_CHILDREN : NO_CHILDREN;
        int i = 0;
        for (;;) {
            JsonToken t = p.nextToken();
            p.finishToken();
            if (t == JsonToken.END_OBJECT) {
                break;
            } else if (t != JsonToken.FIELD_NAME) {
                //incomplete object encountered.
                throw new IOException("Cbor value did not contain closing token for object");
            }
            // Advances from the field name to its value, leaving the parser on the token
            // processToken expects.
            if (p.nextToken() == null) {
                throw new IOException("Field name in cbor was not followed by a value.");
            }
            // Only the value gets a node. The key bytes count toward the map's length but are read
            // back from the stream by the cursor.
            children = CborIndexArrayFunctions.insert(children, processToken(p), i++);
        }
        return createStructureNode(p, start, children);
    }

    private static CborIndex createStructureNode(CBORParser p, int start,
            CborIndex[] children) {
        // Taken after the end token, so the length covers the header, any keys and, for indefinite
        // length containers, the closing break byte.
        int length = getCurrentOffset(p) - start;
        // Identity test: an empty non-root container becomes a plain leaf, interned if short, so a
        // nested empty array 0x80 maps to INTERNED_LEAF_NODES[1]. An empty root keeps
        // ROOT_NO_CHILDREN and gets its own node.
        return children == NO_CHILDREN
                ? createLeafNode(length)
                : new CborIndex(length, children);
    }

    private static int getCurrentOffset(CBORParser p) {
        return (int) p.currentLocation().getByteOffset();
    }

    private static int getTokenStartOffset(CBORParser p) {
        return (int) p.currentTokenLocation().getByteOffset();
    }

    /**
     * Number of _additional_ bytes to read after the initial major type and additional type bytes.
     * @param b major/additional type byte.
     * @return Number of _additional_ bytes to read after the initial major type and additional type
     *      bytes. 0 for indefinite length data items, -1 for reserved additional types.
     */
    public static long uint64ByteLength(int b) {
        // Only the low five bits matter. For example 0x98 gives 1, 0x19 gives 2, 0x9F (indefinite
        // array) gives 0, and 28 to 30 give -1.
        int suffix = b & 0x1f;
        if (suffix == 31) {
            return 0L;
        } else if (suffix < 24) {
            return 0L;
        } else if (suffix == 24) {
            return 1L;
        } else if (suffix == 25) {
            return 2L;
        } else if (suffix == 26) {
            return 4L;
        } else if (suffix == 27) {
            return 8L;
        } else {
            return -1;
        }
    }

    static long readUInt64(IBytesInputStream stream) {
        return readUInt64((byte) stream.read(), stream);
    }

    /**
     * Reads the value or length of the CBOR token, as directed by the given byte.
     *
     * @param firstByte CBOR token header byte.
     * @param stream Contains the rest of the bytes for the token.
     * @return The value or length encoded by the header.
     * @throws IllegalArgumentException if the minor type refers to a reserved length field size
     *      such as `28`, or to an indefinite length.
     */
    public static long readUInt64(byte firstByte, IBytesInputStream stream) {
        // The major type bits are ignored, so this reads the argument of any header. Multi-byte
        // arguments are big-endian, and a 64-bit argument of 2^63 or more comes back negative.
        int lowBits = firstByte & 0x1F;
        if (lowBits < 24) {
            return lowBits;
        } else if (lowBits == 24) {
            return stream.read() & 0xFF;
        } else if (lowBits == 25) {
            return ((stream.read() & 0xFFL) << 8) + (stream.read() & 0xFF);
        } else if (lowBits == 26) {
            return 0xFFFFFFFFL & (((stream.read() & 0xFFL) << 24)
                + ((stream.read() & 0xFF) << 16)
                + ((stream.read() & 0xFF) << 8)
                + (stream.read() & 0xFF));
        } else if (lowBits == 27) {
            return (((stream.read() & 0xFFL) << 56)
                + ((stream.read() & 0xFFL) << 48)
                + ((stream.read() & 0xFFL) << 40)
                + ((stream.read() & 0xFFL) << 32)
                + ((stream.read() & 0xFFL) << 24)
                + ((stream.read() & 0xFFL) << 16)
                + ((stream.read() & 0xFF) << 8)
                + (stream.read() & 0xFF));
        } else {
            throw new IllegalArgumentException("Could not read length of CBOR token.");
        }
    }

    /**
     * Reads the IEEE half-precision float format.
     * @param stream
     *            Input bytes.
     * @return The float16 represented as a float32 in java.
     */
    public static float readFloat16(IBytesInputStream stream) {
        int b1 = stream.read();
        int b0 = stream.read();
        int b = ((b1 << 8) | b0);
        return Float.intBitsToFloat(binary16ToBinary32(b));
    }

    private static int binary16ToBinary32(int x) {
        final int sign = (x & 0x8000) << 16;
        int exponent = (x >> 10) & 0x001F;
        int mantissa = x & 0x03FF;
        if (exponent == 31) {
            // Infinity or not a number: maximum float32 exponent after rebias
            exponent = (1 << 8) - 1 - 127 + 15;
        } else if (exponent == 0) {
            // Zero, or denormal number
            if (mantissa == 0) {
                // Zero: float32 exponent of 0 after rebias
                exponent = 15 - 127;
            } else {
                // Denormal
                final int s = 10 - (Integer.numberOfLeadingZeros(mantissa) ^ 31);
                // numberOfLeadingZeros(m) ^ 31 is the index of the highest set bit, so s moves it
                // to the implicit bit position 10, which is then masked off. For the smallest
                // denormal, mantissa 1, s = 10, the mantissa becomes 0 and the exponent -9, which
                // after rebias is 103, i.e. 2^-24.
                mantissa = (mantissa << s) & 0x03FF;
                exponent -= s - 1;
            }
        }

        // Rebias from the half-precision bias 15 to the single-precision bias 127. For example
        // 0x3C00 (1.0) has exponent 15 and mantissa 0, giving exponent 127 and bits 0x3F800000.
        exponent = exponent + 127 - 15;
        // The 10 mantissa bits become the top of the 23-bit float32 mantissa, so NaN payload bits
        // are kept.
        return sign | (exponent << 23) | (mantissa << 13);
    }

    /**
     * Reads a CBOR string from the given CBOR stream, handling both definite and
     * indefinite length strings.
     * @param stream
     *            Input bytes.
     * @return The string.
     */
    static byte[] readCborString(IBytesInputStream stream) {
        byte first = (byte) stream.read();
        // 0x7F is a text string header with indefinite length; any other header is read as a
        // definite length string.
        if (first == (byte) 0x7F) {
            return readIndefiniteLengthCborString(stream);
        } else {
            return readDefiniteLengthCborString(stream, first);
        }
    }

    /**
     * Reads a Cbor String that has indefinite length. This will consume the
     * input stream until the 0xFF byte indicating the end of stream.
     * @param stream
     *            Input bytes.
     * @return The string.
     */
    private static byte[] readIndefiniteLengthCborString(IBytesInputStream stream) {
        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        for (;;) {
            // Each chunk carries its own header, of which only the length is used, and the 0xFF
            // break byte ends the string. For example 0x7F 0x61 'a' 0x62 'b' 'c' 0xFF gives "abc".
            int first = stream.read();
            if (first == 0xff) {
                return out.toByteArray();
            }
            int len = (int) readUInt64((byte) first, stream);
            if (len > 0) {
                byte[] temp = new byte[len];
                int length = stream.read(temp);
                assert length == len;
                out.write(temp);
            }
        }
    }

    /**
     * Reads a Cbor String that has an actual length. This will consume the
     * minimum number of bytes required.
     * @param stream
     *            Input bytes.
     * @param stringHeaderByte
     *            Initial byte.
     * @return The string.
     */
    private static byte[] readDefiniteLengthCborString(
            IBytesInputStream stream, byte stringHeaderByte) {
        int len = (int) readUInt64(stringHeaderByte, stream);

        if (len > 0) {
            byte[] temp = new byte[len];
            int length = stream.read(temp);
            assert length == len;
            return temp;
        } else {
            byte[] emptyStringForOutOfBandPattern = new byte[0];
            return emptyStringForOutOfBandPattern;
        }
    }

    /**
     * Cursor provides a view to a CborIndex and the functionality required to
     * query the node within the node's context.
     */
    @NotThreadSafe
    public static final class Cursor {

        private CborIndex currentNode;

        private final IBytesInputStream stream;
        private final CborIndex rootNode;

        /**
         * Header byte of the value at the stream position, read ahead by peekByte. type() and
         * moveNext depend on it being kept in step with the stream.
         */
        private byte firstByte;

        //index of the current node within its containing structure, -1 before the first child.
        private int position;

        //byte length of the most recently read key, 0 for array elements. See readKey().
        private int keyLength;

        /**
         * Record of where we are in the container. Records should capture what
         * the index was doing before entering the child index such that later on
         * the position in the stream and field indexing could resume.
         */

        private Mark context;

        public enum NodeType {
            SCALAR,
            OBJECT,
            ARRAY
        }

        /**
         * Mark represents the current state of a cursor. A cursor can be
         * reset to this mark. Any methods that use mark need to be careful to
         * reset to the original mark otherwise the cursor is left in a
         * different place.
         */
        public static final class Mark {
            /**
             * Not final: replaceInternedLeafNode points the mark at the replacement node.
             */
            private CborIndex index;
            private final Object streamMark;

            private final int position;

            private final int keyLength;

            private final byte firstByte;
            /**
             * The context of the structure enclosing the point where the mark
             * is recorded. This is not the context the mark points to,
             * hence the parent.
             */
            private final Mark parent;

            @SuppressWarnings("checkstyle:hiddenfield")
            private Mark(Mark parent, CborIndex index, Object streamMark,
                    byte firstByte, int position, int keyLength) {
                this.index = index;
                this.streamMark = streamMark;
                this.firstByte = firstByte;
                this.position = position;
                this.keyLength = keyLength;
                this.parent = parent;
            }
        }

        @SuppressWarnings("checkstyle:hiddenfield")
        private Cursor(CborIndex startingNode, IBytesInputStream stream) {
            this.stream = stream;
            this.rootNode = startingNode;
            this.currentNode = startingNode;
            this.firstByte = peekByte();
            this.position = -1;
            this.keyLength = 0;
            // The starting mark has no parent, which denotes the root level. popStackAndMoveToNext
            // stops there, and replace and remove treat a null parent as the whole value.
            this.context = recordMark();
        }

        /**
         * Finds the field of an object or the element of an array below the
         * current node that matches the segment. The cursor is left unchanged
         * if nothing matches.
         * @param segment
         *            PointerSegment to match.
         * @return {@code true} if a new node was navigated to.
         */
        public boolean find(JSONPointer.Segment segment) {
            // record a mark before calling the find internal operation such
            // that we can restore back to the same position if the find failed.
            Mark mark = recordMark();
            // findInternal moves the stream and rewrites the context chain, so a failed search
            // must restore the mark.
            boolean found = findInternal(segment);
            if (!found) {
                resetToMark(mark);
            }
            return found;
        }

        private boolean findInternal(JSONPointer.Segment segment) {
            if (type() != NodeType.SCALAR) {
                //record the current state in the context.
                context = new Mark(context.parent, currentNode,
                                stream.recordMark(), firstByte, position, keyLength);
                if (position!= -1 && CborIndexArrayFunctions.withinBounds(currentNode.children, position)) {
                    currentNode = currentNode.children[position];
                }

                //reset to be as if we have just `entered` the container.
                this.position = -1;
                byte[] segmentKeyUTF8 = CharsetUtils.stringToBytesUTF8(segment.key());
                while (moveNext()) {
                    if (consumeKeyMatchingSegment(segment, segmentKeyUTF8)) {
                        // The match pushes a new level: context now describes the matched child
                        // and context.parent its container. append, insert, replace and remove
                        // rely on this shape.
                        this.context = recordMark();
                        //for simplicity, we treat scalars the same regardless of
                        //whether the cursor is pointing at the field or on the
                        //value.
                        if (type() != NodeType.SCALAR) {
                            //per new container the view always starts off with no
                            //field position until move next is called.
                            this.position = -1;
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean consumeKeyMatchingSegment(JSONPointer.Segment segment, byte[] segmentKeyUTF8) {
            // major type 5: the enclosing structure is a map
            if (!CBORConstants.hasMajorType(5, context.firstByte)) {
                // For arrays the segment's index is compared with the element position, and there
                // is no key.
                this.keyLength = 0;
                return position == segment.index();
            }
            int before = stream.available();
            try {
                byte nextByte = peekByte();
                if (nextByte == (byte) 0x7F) {
                    return Arrays.equals(CborIndex.readCborString(stream), segmentKeyUTF8);
                } else {
                    int len = (int) CborIndex.readUInt64(stream);
                    if (len > 0) {
                        // Compares the key in place, then skips it whether or not it matched, so
                        // the stream always ends on the value.
                        final boolean result = len == segmentKeyUTF8.length
                                && stream.nextBytesEqual(segmentKeyUTF8);
                        long skipped = stream.skip(len);
                        assert skipped == len;
                        return result;
                    } else {
                        // A zero-length key has consumed only its header and matches only an empty
                        // segment key.
                        return segment.key().isEmpty();
                    }
                }
            } finally {
                // Runs even on a mismatch. firstByte now describes the value, and keyLength is the
                // bytes the key took, e.g. 3 for the key "ab" (0x62 then two bytes).
                this.firstByte = peekByte();
                this.keyLength = before - stream.available();
            }
        }

        /**
         * Searches below the current node for the specified pointer. The
         * cursor is left unchanged if the pointer is not found.
         * @param pointer
         *            Path to locate.
         * @return <code>true</code> if path found from this node downwards.
         */
        public boolean find(JSONPointer pointer) {
            if (pointer == JSONPointer.ROOT) {
                // The root pointer always matches. position is reset to -1 so the current node
                // counts as not yet entered.
                if (this.type() != NodeType.SCALAR && position != -1) {
                    this.context = recordMark();
                    this.position = -1;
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
         * Moves the cursor to the next child of the current structure and reads
         * its key. When there are no more children the cursor moves back up to
         * the enclosing structures.
         * @return The key of the next child, its index for arrays, or
         *         {@code null} if there is no next child.
         */
        public CborScalar next() {
            return moveNext()
                ? readKey() : null;
        }

        /**
         * Moves the cursor to the next child of the current structured node
         * (array or object).
         * @return {@code true} if position is now pointing at a new node one
         *         level directly below the calling cursors node.
         */
        private boolean moveNext() {
            if (currentNode != null && stream.available() > 1) {
                boolean valueSkipped;
                if (position == -1) {
                    //entering the container: skip its header.
                    long toSkip = uint64ByteLength(firstByte) + 1;
                    long skipped = stream.skip(toSkip);
                    assert (toSkip == skipped);
                    valueSkipped = false;
                } else {
                    //skipping the child to move to the next index.
                    long skipped = stream.skip(currentNode.length);
                    assert (currentNode.length == skipped);
                    valueSkipped = true;
                    if (stream.available() == 0) {
                        return false;
                    }
                }
                // Children are looked up in the container's index, not in currentNode, which at
                // this point is the previous child.
                if (CborIndexArrayFunctions.withinBounds(context.index.children, position + 1)) {
                    firstByte = peekByte();
                    position++;
                    this.currentNode = context.index.children[position];
                    return true;
                } else { // node index has no children left. Pop up stack top
                    popStackAndMoveToNext(valueSkipped);
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * The purpose of this method is to process the start of an object
         * field's key.
         * <p>
         * Sets {@code keyLength} to the number of bytes consumed by the key,
         * or to 0 for array elements.
         * @return Field's key, or the element's index for arrays.
         */
        private CborScalar readKey() {
            // major type 5: the enclosing structure is a map
            if (!CBORConstants.hasMajorType(5, this.context.firstByte)) {
                this.keyLength = 0;
                return new CborLong(position);
            } else {
                int before = stream.available();
                try {
                    return new CborString(CborIndex.readCborString(stream));
                } finally {
                    this.firstByte = peekByte();
                    this.keyLength = before - stream.available();
                }
            }
        }

        private void popStackAndMoveToNext(boolean valueSkipped) {
            if (context.parent == null) {
                return;
            }
            //we only get here when moveNext() ran out of children at this container level.
            if (lowerBits(this.context.firstByte) == 31 && stream.available() > 0) {
                //skip past the break byte that ends an indefinite length container.
                assert CBORConstants.hasMajorType(5, this.context.firstByte)
                    || CBORConstants.hasMajorType(4, this.context.firstByte);
                // Skips the 0xFF break byte that closes an indefinite length container before
                // moving up to its parent.
                long skipped = stream.skip(1L);
                assert skipped == 1L;
                this.firstByte = peekByte();
            }

            //have exhausted siblings for current container level.
            this.position = context.position + 1;
            //Move to previous context.
            this.context = context.parent;
            // position is now the finished container's own index plus one, i.e. its next sibling
            // in the parent.
            if (context != null && CborIndexArrayFunctions.withinBounds(context.index.children, position)) {
                currentNode = context.index.children[position];

                if (CborIndex.lowerBits(firstByte) != 31) {
                    readKey();
                }
                // Pushes a level for the sibling. A structured sibling gets position -1 so the
                // next moveNext enters it through its header.
                this.context = recordMark();
                if (this.type() != NodeType.SCALAR) {
                    this.position = -1;
                }
            } else {
                if (!valueSkipped) { //had not previously skipped current from last move.
                    // If the last child was not skipped on this call, skip it now so the stream
                    // lies past the container before climbing further. The recursion goes up until
                    // some level has a next sibling or the root is reached.
                    long skipped = stream.skip(currentNode.length);
                    assert skipped == currentNode.length;
                }
                popStackAndMoveToNext(true);
            }
        }

        /**
         * Restores the cursor to the state recorded in the mark: the node
         * currently being pointed to, the stack and the stream position.
         * @param mark
         *            The marked position to restore.
         */
        public void resetToMark(Mark mark) {
            // A mark's parent is the context that was current when it was taken, and its own
            // fields are the cursor fields, so context is restored from mark.parent.
            this.context = mark.parent;
            this.keyLength = mark.keyLength;
            this.currentNode = mark.index;
            this.firstByte = mark.firstByte;
            this.position = mark.position;
            stream.resetToMark(mark.streamMark);
        }

        /**
         * Generate a Mark that contains state that can restore the cursor to its
         * previous point in its state.
         * @return Mark that can restore position, stack, and View.
         */
        public Mark recordMark() {
            // Marks share the parent chain by reference, so one mark captures the whole stack.
            return new Mark(this.context, this.currentNode,
                        stream.recordMark(), this.firstByte, this.position, this.keyLength);
        }

        /**
         * @return The type of the node the cursor is currently pointing at.
         */
        public NodeType type() {
            // Major type 4 is array and 5 is map; everything else, including tags, is reported as
            // a scalar.
            if (CBORConstants.hasMajorType(4, firstByte)) {
                return NodeType.ARRAY;
            } else if (CBORConstants.hasMajorType(5, firstByte)) {
                return NodeType.OBJECT;
            } else {
                return NodeType.SCALAR;
            }
        }

        /**
         * @return The scalar value that this cursor is currently pointing at.
         * @throws InvalidCborException
         *             If the cursor is not at a supported scalar node.
         */
        public CborScalar readScalar() throws InvalidCborException {
            // The read is undone, so the cursor stays on the scalar.
            stream.mark(0);
            try {
                if (CBORConstants.hasMajorType(3, firstByte)) {
                    return new CborString(CborIndex.readCborString(stream));
                } else {
                    return readNonStringScalar();
                }
            } finally {
                stream.reset();
            }
        }

        private CborScalar readNonStringScalar() throws InvalidCborException {
            if (CBORConstants.hasMajorType(0, firstByte)) {
                return readPositiveInteger();
            } else if (CBORConstants.hasMajorType(1, firstByte)) {
                return readNegativeInteger();
            } else if (CBORConstants.hasMajorType(7, firstByte)) {
                // The header byte is already held in firstByte; the float readers consume the
                // bytes after it. In major type 7, 20 is false, 21 true and 22 null, while 25, 26
                // and 27 are half, single and double precision.
                long skipped = stream.skip(1);
                assert skipped == 1L;
                switch (lowerBits(firstByte)) {
                    case 20: {
                        return CborBoolean.FALSE;
                    }
                    case 21: {
                        return CborBoolean.TRUE;
                    }
                    case 22: {
                        return CborNull.INSTANCE;
                    }
                    case 25: {
                        return new CborDouble(CborIndex.readFloat16(stream));
                    }
                    case 26: {
                        return new CborDouble(readFloat32(stream));
                    }
                    case 27: {
                        return new CborDouble(readDouble(stream));
                    }
                    default:
                        throw new InvalidCborException(
                                "Unsupported  major type 7, minor type " + lowerBits(firstByte));
                }

            } else {
                throw new InvalidCborException(
                        "Unsupported major type " + ((firstByte & 0xE0) >> 5));
            }
        }

        private static float readFloat32(IBytesInputStream stream) {
            // Big-endian: b1 is the most significant byte.
            int b1 = stream.read() & 0xFF;
            int b2 = stream.read() & 0xFF;
            int b3 = stream.read() & 0xFF;
            int b4 = stream.read() & 0xFF;
            return Float
                    .intBitsToFloat(b4 | (b3 << 8) | (b2 << 16) | (b1 << 24));
        }

        private static double readDouble(IBytesInputStream stream) {
            long b1 = stream.read() & 0xFF;
            long b2 = stream.read() & 0xFF;
            long b3 = stream.read() & 0xFF;
            long b4 = stream.read() & 0xFF;
            long b5 = stream.read() & 0xFF;
            long b6 = stream.read() & 0xFF;
            long b7 = stream.read() & 0xFF;
            long b8 = stream.read() & 0xFF;
            return Double.longBitsToDouble(b8 | (b7 << 8) | (b6 << 16)
                    | (b5 << 24) | (b4 << 32) | (b3 << 40) | (b2 << 48)
                    | (b1 << 56));
        }

        private CborScalar readNegativeInteger() throws InvalidCborException {
            long skipped = stream.skip(1);
            assert skipped == 1L;
            // CBOR negative integers encode -1 - n. For 0x20, n = 0 gives -1; for 0x38 0x63, n =
            // 99 gives -100. When n is Long.MAX_VALUE, 1 + n wraps to Long.MIN_VALUE, which is
            // exactly -1 - n.
            long val = 1 + readUInt64(firstByte, stream); // can be unsigned
            if (val == Long.MIN_VALUE) {
                return new CborLong(Long.MIN_VALUE);
            } else if (val < 0) {
                throw new InvalidCborException(
                        "Negative integer out of range " + val);
            } else {
                return new CborLong(-val);
            }
        }

        private CborScalar readPositiveInteger() throws InvalidCborException {
            long skipped = stream.skip(1);
            assert skipped == 1L;
            long val = readUInt64(firstByte, stream); //can be unsigned
            // Arguments of 2^63 or more come back negative from readUInt64 and are rejected.
            if (val < 0) {
                throw new InvalidCborException("Integer out of range");
            } else {
                return new CborLong(val);
            }
        }

        /**
         * @param pointer
         *            Path to locate.
         * @return Scalar at the location requested. The cursor is left
         *         unchanged.
         * @throws InvalidCborException
         *             If no value was found at the requested location.
         */
        public CborScalar readScalar(JSONPointer pointer) throws InvalidCborException {
            Mark mark = recordMark();
            try {
                if (!findInternal(pointer)) {
                    throw new InvalidCborException(
                            "No value found at " + pointer);
                }
                return readScalar();
            } finally {
                resetToMark(mark);
            }
        }

        /**
         * @return Copy of the CBOR byte value in the stream.
         */
        public IBytes readValueCopy() {
            // Copies currentNode.length bytes from the current stream position, so the cursor must
            // already be past any key.
            byte[] buffer = new byte[currentNode.length];
            // take a mark so the stream position is restored after copying.
            stream.mark(0);

            int x = stream.read(buffer, 0, buffer.length);
            assert x == buffer.length;
            stream.reset();
            return IBytes.toIBytes(buffer);
        }

        /**
         * Copies the cbor bytes addressed at the provided pointer.
         * @param pointer Pointer to a value in this index.
         * @return Copy of the CBOR bytes for nested object.
         *      {@code null} if pointer was not in the index.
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
         * @return Shared view of the CBOR bytes in the stream.
         */
        public IBytes readValueShared() {
            return stream.toBytes(currentNode.length);
        }

        /**
         * Get the length of the key. This is needed when replacing a field.
         * @return The length of the most recently marked key.
         */
        public int keyLength() {
            return keyLength;
        }

        /**
         * @return The local index of the current processed node within an array
         *         or object. Does not get offset from initial position of the
         *         index.
         */
        public int position() {
            // An un-entered structure has position -1, so its index within its parent comes from
            // its own mark.
            return this.position == -1
                    ? this.context.position
                    : this.position;
        }

        /**
         * @return The node that this cursor is currently pointing at.
         */
        public CborIndex currentNode() {
            return currentNode;
        }

        /**
         * @return Offset of the cursor's position in the CBOR stream.
         */
        public int offset() {
            // Assumes the stream holds just the root value: a root length of 10 with 7 bytes left
            // gives offset 3.
            return rootNode.length - stream.available();
        }

        /**
         * @param other
         *            Object to compare against.
         * @return {@code true} if the nodes pointed to by the Cursor pointed to
         *         values of the same length, containing the same CBOR on the
         *         stream and thus same value.
         */
        public boolean equalValues(Cursor other) {
            // Compares bytes from each cursor's current position; equal length alone is not
            // enough.
            return currentNode().length == other.currentNode().length
                    && stream.nextBytesEqual(other.stream, currentNode.length);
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
    }

    /**
     * Get the additional information held in the low five bits of a CBOR initial byte.
     *
     * @param cborByte the byte containing the major and additional type details.
     * @return The additional type bits of the byte.
     */
    public static byte lowerBits(byte cborByte) {
        // For example 0xBF gives 31 (indefinite length) and 0x18 gives 24.
        return (byte) (cborByte & ((1 << 5) - 1));
    }

    /**
     * Indicates that the index could not be adjusted as requested.
     */
    public static class IndexModificationException extends CheckedDiffusionException {
        @SuppressWarnings("checkstyle:hiddenfield")
        public IndexModificationException(String message) {
            super(message, null);
        }
    }

    /**
     * Appends the inserted index as the last child of the structure at the
     * pointer and updates the lengths of the containing nodes.
     * @param pointer Structure to append to.
     * @param value The CBOR bytes for this index.
     * @param keyLength Length of the key of the appended value.
     * @param insertedIndex Index of the appended value.
     * @throws IndexModificationException if the pointer cannot be found or
     *      refers to a scalar.
     */
    public void append(JSONPointer pointer, IBytes value, int keyLength, CborIndex insertedIndex)
            throws IndexModificationException {
        Cursor cursor = createCursor(value);
        if (!cursor.find(pointer)) {
            throw new IndexModificationException("Append can not find object'" + pointer + "'");
        }
        if (cursor.type() == Cursor.NodeType.SCALAR) {
            throw new IndexModificationException("Can not append to scalar.");
        }
        // Interned nodes are shared by every index, so one must be swapped for a private node
        // before its children change.
        if (cursor.currentNode.isInterned()) {
            replaceInternedLeafNode(cursor);
        }
        cursor.currentNode.children = CborIndexArrayFunctions.append(cursor.currentNode.children, insertedIndex);
        // The appended child adds its key, its value and any growth of the structure's header at
        // the new count.
        int resizeLength = keyLength + insertedIndex.length + correctForInitialBitsIncrement(cursor.firstByte,
                CborIndexArrayFunctions.size(cursor.currentNode.children));
        // After find, cursor.context is the target structure's own mark, so the walk updates the
        // structure and every enclosing one up to the root.
        for (Cursor.Mark context = cursor.context; context != null; context = context.parent) {
            context.index.length += resizeLength;
        }
    }

    /**
     * Replaces the shared interned node the cursor points at with a node of
     * its own, so that it can be modified.
     */
    private static void replaceInternedLeafNode(Cursor cursor) {
        // The replacement starts with NO_CHILDREN. For an un-entered structure cursor.position()
        // gives the node's index within its parent.
        CborIndex replacement = new CborIndex(cursor.currentNode.length);
        CborIndex parent = cursor.context.parent.index;
        parent.children[cursor.position()] = replacement;
        cursor.currentNode = replacement;
        // The mark is repointed too, so the length walk in append and insert updates the
        // replacement rather than the shared node.
        cursor.context.index = replacement;
    }

    /**
     * Inserts the inserted index at the pointer and updates the lengths of
     * the containing nodes.
     * @param pointer Location of the inserted value.
     * @param value The CBOR bytes for this index.
     * @param insertedIndex Index of the inserted value.
     * @throws IndexModificationException if the location cannot be found.
     */
    public void insert(JSONPointer pointer, IBytes value, CborIndex insertedIndex) throws IndexModificationException {
        if (pointer.equals(JSONPointer.ROOT)) {
            // Root insertion replaces the whole index in place, keeping this object's identity.
            length = insertedIndex.length;
            children = insertedIndex.children;
            return;
        }
        Cursor cursor = createCursor(value);
        if (!cursor.find(pointer.parent())) {
            throw new IndexModificationException("Insert did not find containing structure '" + pointer.parent() + "'");
        }
        Cursor.Mark context = cursor.context;
        JSONPointer.Segment lastSegment = pointer.lastSegment();
        int resizeLength;
        // "-" or an index equal to the current count both mean past the last element, so the value
        // is appended.
        if (cursor.type() == Cursor.NodeType.ARRAY
                && ("-".equals(lastSegment.key()) || cursor.currentNode.hasNChildren(lastSegment.index()))) {
            // appending to the end of an array
            if (cursor.currentNode.isInterned()) {
                replaceInternedLeafNode(cursor);
            }
            cursor.currentNode.children = CborIndexArrayFunctions.append(cursor.currentNode.children, insertedIndex);
            resizeLength = insertedIndex.length + correctForInitialBitsIncrement(cursor.firstByte,
                    CborIndexArrayFunctions.size(cursor.currentNode.children));
        } else {
            // Otherwise the value goes before the existing element or field named by the last
            // segment, taking its position.
            if (!cursor.find(lastSegment)) {
                throw new IndexModificationException("Insert did not find last element from '" + pointer + "'");
            }
            Cursor.Mark parent = cursor.context.parent;
            parent.index.children = CborIndexArrayFunctions.insert(parent.index.children, insertedIndex,
                    cursor.position());
            resizeLength = insertedIndex.length + correctForInitialBitsIncrement(parent.firstByte,
                    CborIndexArrayFunctions.size(parent.index.children));
        }
        // context is the containing structure's mark from the first find, so the walk starts at
        // the container.
        for (; context != null; context = context.parent) {
            context.index.length += resizeLength;
        }
    }

    /**
     * Replaces the node the cursor points at with the inserted index and
     * updates the lengths of the containing nodes.
     * @param cursor Cursor positioned on the node to replace.
     * @param insertedIndex Index of the new value.
     */
    public void replace(Cursor cursor, CborIndex insertedIndex) {
        Cursor.Mark context = cursor.context.parent;
        if (context == null) {
            length = insertedIndex.length;
            children = insertedIndex.children;
            return;
        }
        // cursor.context.position is the replaced node's index within the container. The child
        // count is unchanged, so only the difference in value length propagates, and it may be
        // negative.
        context.index.children[cursor.context.position] = insertedIndex;
        long resizeLength = insertedIndex.length - cursor.currentNode.length;
        for (; context != null; context = context.parent) {
            CborIndex index = context.index;
            index.length = (int) (index.length + resizeLength);
        }
    }

    /**
     * Removes the node the cursor points at and updates the lengths of the
     * containing nodes.
     * @param cursor Cursor positioned on the node to remove.
     */
    public void remove(Cursor cursor) {
        Cursor.Mark context = cursor.context.parent;
        if (context == null) {
            // Removing the root leaves an empty, unshared index.
            length = 0;
            children = ROOT_NO_CHILDREN;
            return;
        }
        int p = cursor.context.position;
        int removedLength = context.index.children[p].length;
        CborIndexArrayFunctions.delete(context.index.children, p);
        // keyLength comes from the most recent key read, which for a field found by find is the
        // removed field's key; array elements contribute 0. Header shrinkage uses the count after
        // deletion.
        long resizeLength = -(removedLength + cursor.keyLength + correctForInitialBitsDeincrement(context.firstByte,
                CborIndexArrayFunctions.size(context.index.children)));
        for (; context != null; context = context.parent) {
            CborIndex index = context.index;
            index.length = (int) (index.length + resizeLength);
        }
    }

    /**
     * @return The number of bytes the header of a definite length structure
     *      grows by when its size increases to {@code size}.
     */
    private static int correctForInitialBitsIncrement(byte firstByte, int size) {
        // Indefinite length headers never change size.
        if (lowerBits(firstByte) == 31) {
            return 0;
        }
        // A definite count takes 1 header byte up to 23, 2 up to 255, 3 up to 65535, then 5.
        // Reaching 24 or 256 therefore adds 1 byte and reaching 65536 adds 2; for example 0x97
        // becomes 0x98 0x18.
        if (size != 24 && size != 256) {
            if (size == 65536) {
                return 2;
            }
            return 0;
        }
        return 1;
    }

    /**
     * @return The number of bytes the header of a definite length structure
     *      shrinks by when its size decreases to {@code size}.
     */
    private static int correctForInitialBitsDeincrement(byte firstByte, int size) {
        if (lowerBits(firstByte) == 31) {
            return 0;
        }
        // Mirror of the increment: dropping to 23 or 255 saves 1 byte, and dropping to 65535 saves
        // 2.
        if (size != 23 && size != 255) {
            if (size == 65535) {
                return 2;
            }
            return 0;
        }
        return 1;
    }

    @Override
    public int hashCode() {
        return length * 31 + Arrays.hashCode(children);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof CborIndex other) {
            // Sentinel identity does not affect equality: an interned leaf equals an unshared node
            // of the same length.
            return length == other.length && Arrays.equals(children, other.children);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendToString(sb);
        return sb.toString();
    }

    private void appendToString(StringBuilder sb) {
        // For example [true, "ab"], encoded as 0x82 0xF5 0x62 'a' 'b', prints "5 [1 3]".
        sb.append(length);
        if (children.length > 0) {
            sb.append(" [");
            for (int i = 0; CborIndexArrayFunctions.withinBounds(children, i); i++) {
                CborIndex c = children[i];
                if (i > 0) {
                    sb.append(' ');
                }
                c.appendToString(sb);
            }
            sb.append(']');
        }
    }
}
