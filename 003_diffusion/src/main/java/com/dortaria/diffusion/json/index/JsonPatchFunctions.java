package com.dortaria.diffusion.json.index;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser;
import com.dortaria.diffusion.datatype.internal.CompositeBinaryDelta;
import com.dortaria.diffusion.datatype.internal.DeltaModifiedIBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;

/**
 * Processes all the Add, Remove, Replace, Copy, Move, and Test patch operations.
 */
public final class JsonPatchFunctions {

    /**
     * Parse errors carry the source text in their location. Unknown properties are ignored instead
     * of failing deserialisation.
     */
    public static final ObjectMapper OBJECT_MAPPER =
        new ObjectMapper()
            .enable(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Reads the serialised deltas built here and supplies the no-change delta.
     */
    private static final DeltaType<Binary, InternalBinaryDelta> BINARY_DELTA_TYPE =
        new BinaryDataTypeImpl().deltaType(InternalBinaryDelta.class);

    /**
     * Holds only static functions and is never instantiated.
     */
    private JsonPatchFunctions() {
    }

    /**
     * Adds the value to the path.
     * @param value the value of the json document
     * @param index the index of the json document
     * @param path the path to the key of the value to add to
     * @param insert the value to add
     * @return The delta needed to create the new value.
     * @throws TopicUpdate.FailedPatchException if the patch cannot be applied
     * @throws TopicUpdate.InvalidPatchException if the value is invalid
     */
    public static InternalBinaryDelta add(
        IBytes value,
        CborIndex index,
        String path,
        byte[] insert)
        throws TopicUpdate.FailedPatchException {
        JSONPointer pointer = JSONPointer.parse(path);
        if (pointer.equals(JSONPointer.ROOT)) {
            try {
                // Adding at the root replaces the whole document. The delta deletes every byte and
                // inserts the new value.
                CborIndex.replace(pointer, value, index, buildIndexInternal(insert));
            } catch (CborIndex.IndexModificationException e) {
                throw new TopicUpdate.FailedPatchException(
                    "Failed to apply patch because index update failed.",
                    e);
            }
            return generateInsertDelta(value, insert, 0, value.length());
        }
        final JSONPointer parentPointer = pointer.parent();
        CborIndex.Cursor cursor = index.createCursor(value);
        // The parent must exist. Add creates only the last segment.
        if (!cursor.find(parentPointer)) {
            throw new TopicUpdate.FailedPatchException("Add failed because containing structure of path '" + path + "' "
                + "does not exist.");
        }
        try {
            if (cursor.type() == CborIndex.Cursor.NodeType.ARRAY) {
                return generateArrayAddDeltaAndUpdateIndex(value, index, insert, pointer, cursor);
            } else if (cursor.type() == CborIndex.Cursor.NodeType.OBJECT) {
                return generateObjectAddDeltaAndUpdateIndex(value, index, insert, pointer, cursor);
            } else {
                // Only arrays and objects can receive a child.
                throw new TopicUpdate.FailedPatchException("JSON value does not contain an array or an object");
            }
        } catch (CborIndex.IndexModificationException e) {
            throw new TopicUpdate.FailedPatchException(
                "Failed to apply patch because index update failed.",
                e);
        }
    }

    private static InternalBinaryDelta generateObjectAddDeltaAndUpdateIndex(IBytes value,
                                                                            CborIndex index,
                                                                            byte[] insert,
                                                                            JSONPointer pointer,
                                                                            CborIndex.Cursor cursor)
        throws CborIndex.IndexModificationException {
        // The parent's position is captured before find moves the cursor onto the child.
        final int parentOffset = cursor.offset();
        final int parentLength = cursor.currentNode().length();
        InternalBinaryDelta delta;
        // An existing member is replaced in place, so the object's count is left alone.
        if (cursor.find(pointer.lastSegment())) {
            // Deltas are built from cursor offsets before the index is modified, so they refer to
            // the unmodified document.
            delta = generateInsertDelta(value, insert, cursor.offset(), cursor.currentNode().length());
            CborIndex.replace(pointer, value, index, buildIndexInternal(insert));
        } else {
            // The map entry needs the key encoded ahead of the value. The size difference tells
            // the index how many key bytes precede the value: "ab" adds 0x62 plus two bytes, 3.
            byte[] fullInsert = createKeyValuePair(pointer.lastSegment().key(), insert);
            delta = generateStructureAppendDelta(value, fullInsert, parentOffset, parentLength);
            CborIndex.append(pointer.parent(), value, index, fullInsert.length - insert.length, buildIndexInternal
                (insert));
        }
        return delta;
    }

    private static InternalBinaryDelta generateArrayAddDeltaAndUpdateIndex(IBytes value,
                                                                           CborIndex index,
                                                                           byte[] insert,
                                                                           JSONPointer pointer,
                                                                           CborIndex.Cursor cursor)
        throws CborIndex.IndexModificationException {
        final int parentOffset = cursor.offset();
        final int parentLength = cursor.currentNode().length();
        InternalBinaryDelta delta;
        if (cursor.find(pointer.lastSegment())) {
            // The new element goes at the existing element's offset, shifting it and the elements
            // after it one place right.
            delta = generateArrayInsertionDelta(value, cursor.offset(), parentOffset, insert);
            CborIndex.insert(pointer, value, index, buildIndexInternal(insert));
        } else {
            // "-" is tested first, so index() is never consulted for it.
            if (shouldAppendArray(pointer.lastSegment(), cursor.currentNode())) {
                delta = generateStructureAppendDelta(value, insert, parentOffset, parentLength);
                // Array elements have no key bytes.
                CborIndex.append(pointer.parent(), value, index, 0, buildIndexInternal(insert));
            } else {
                // Any position past the append point fails instead of padding the array.
                throw new TopicUpdate.FailedPatchException(
                    "A patch failed because an operation attempted to insert a value in an " +
                        "array at a position that didn't exist.");
            }
        }
        return delta;
    }

    /**
     * Checks if the value should be appended to the array.
     * @param last the last segment
     * @param node the node representing the array
     * @return true if it can be appended false otherwise.
     */
    public static boolean shouldAppendArray(JSONPointer.Segment last, CborIndex node) {
        return "-".equals(last.key()) || node.hasNChildren(last.index());
    }

    /**
     * Removes the path from the root.
     * @param value the value of the json document
     * @param index the index of the json document
     * @param path the path to the key of the value to remove
     * @return The delta needed to remove the value.
     * @throws TopicUpdate.FailedPatchException if the patch cannot be applied
     */
    public static InternalBinaryDelta remove(IBytes value,
                                             CborIndex index,
                                             String path)
        throws TopicUpdate.FailedPatchException {
        JSONPointer pointer = JSONPointer.parse(path);
        if (pointer.equals(JSONPointer.ROOT)) {
            // Removing the root is rejected outright.
            throw new TopicUpdate.FailedPatchException("Cannot remove root document.");
        }
        CborIndex.Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer.parent())) {
            throw new TopicUpdate.FailedPatchException("Remove failed because location '" + path + "' does not exist" +
                ".");
        }
        // Taken before the cursor moves to the child, because the parent's count header is what
        // gets decremented.
        final int parentValueStart = cursor.offset();
        if (!cursor.find(pointer.lastSegment())) {
            throw new TopicUpdate.FailedPatchException("Remove failed because location '" + path + "' does not exist" +
                ".");
        }

        // Removing one entry can shrink the parent header, for example from 24 to 23 entries, so
        // the length difference is zero or negative.
        int oldLength = value.length();
        InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, parentValueStart, -1L);
        IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);
        int resizeLengthDifference = updatedValue.length() - oldLength;

        // Offsets come from the original document, so they are moved by the header resize. The
        // deleted span is the member's key, if any, plus its value.
        InternalBinaryDelta insertDelta = generateInsertDelta(
            updatedValue,
            new byte[0],
            cursor.offset() - cursor.keyLength() + resizeLengthDifference,
            cursor.currentNode().length() + cursor.keyLength());
        // insertDelta was built against the resized document, so it must be composed after
        // resizeDelta.
        InternalBinaryDelta delta = CompositeBinaryDelta.compose(resizeDelta, insertDelta);
        try {
            // The index is updated only after the delta is built from the old offsets.
            CborIndex.remove(JSONPointer.parse(path), value, index);
            return delta;
        } catch (CborIndex.IndexModificationException e) {
            throw new TopicUpdate.FailedPatchException("Failed to apply patch because index update failed", e);
        }
    }

    /**
     * Replaces the value at the path by a new value.
     * @param value the value of the json document
     * @param index the index of the json document
     * @param path the path to the key of the value to replace the value of.
     * @param insert the value to replace the value at the path with.
     * @return The delta that needs to be applied to the json document to replace the value
     * @throws TopicUpdate.FailedPatchException if the patch cannot be applied
     * @throws TopicUpdate.InvalidPatchException if the value is invalid
     */
    public static InternalBinaryDelta replace(IBytes value,
                                              CborIndex index,
                                              String path,
                                              byte[] insert) throws TopicUpdate.FailedPatchException {
        JSONPointer pointer = JSONPointer.parse(path);
        CborIndex.Cursor cursor = index.createCursor(value);
        if (!cursor.find(pointer)) {
            throw new TopicUpdate.FailedPatchException("Replace failed because location '" + path + "' does not exist"
                + ".");
        }
        InternalBinaryDelta delta = generateInsertDelta(value, insert, cursor.offset(), cursor.currentNode().length());
        try {
            CborIndex.replace(pointer, value, index, buildIndexInternal(insert));
            return delta;
        } catch (CborIndex.IndexModificationException e) {
            throw new TopicUpdate.FailedPatchException("Failed to apply patch because index update failed", e);
        }
    }

    /**
     * Copies the value at the source path to the target path.
     * @param value the value of the json document
     * @param index the index of the json document
     * @param from the location from which we copy the value from
     * @param to the location which value is replaced by the copy
     * @return The delta needed to add the copied value.
     * @throws TopicUpdate.FailedPatchException if the patch cannot be applied
     * @throws TopicUpdate.InvalidPatchException if the value is invalid
     */
    public static InternalBinaryDelta copy(IBytes value,
                                           CborIndex index,
                                           String from,
                                           String to)
        throws TopicUpdate.FailedPatchException {
        CborIndex.Cursor cursor = index.createCursor(value);
        if (!cursor.find(JSONPointer.parse(from))) {
            throw new TopicUpdate.FailedPatchException(
                "Copy failed because source location '" + from + "' does not exist.");
        }
        // The copied bytes go through add, so `to` follows the same rules as an add, including
        // replacing an existing member.
        return add(value, index, to, cursor.readValueCopy().toByteArrayInternal());
    }

    /**
     * Moves the value to a new location (combination of remove and add).
     * @param value the value of the json document
     * @param index the index of the json document
     * @param from the location from which we copy the value from
     * @param to the location which value is replaced by the copy
     * @return The delta needed to remove the value and add it at the new location.
     * @throws TopicUpdate.FailedPatchException if the patch cannot be applied
     * @throws TopicUpdate.InvalidPatchException if the value is invalid
     */
    public static InternalBinaryDelta move(IBytes value,
                                           CborIndex index,
                                           String from,
                                           String to)
        throws TopicUpdate.FailedPatchException {
        // This stops a value being moved into its own descendant. With from "/a", "/a/b" is
        // rejected but "/ab" is allowed, because '/' must follow the prefix.
        if (to.startsWith(from + '/')) {
            throw new TopicUpdate.FailedPatchException("The from location can not be a prefix of the path location");
        }
        JSONPointer pointer = JSONPointer.parse(from);
        CborIndex.Cursor cursor = index.createCursor(value);
        // The bytes are copied before remove changes the index. A null result means the source
        // path was not found.
        IBytes insert = cursor.readValueCopy(pointer);
        if (insert == null) {
            throw new TopicUpdate.FailedPatchException("Move failed because source location '" + from + "' does not " +
                "exist.");
        }
        // The source is removed first, so the add sees the document and index as they are after
        // the removal. Positions in `to` count elements after the removal.
        InternalBinaryDelta removeDelta = remove(value, index, from);
        return CompositeBinaryDelta.compose(
            removeDelta,
            add(DeltaModifiedIBytes.create(value, removeDelta), index, to, insert.toByteArrayInternal()));
    }

    /**
     * Test that the value at the location is as expected.
     * @param value the value of the json document
     * @param index the index of the json document
     * @param path the location which we are testing
     * @param testedValue the value expected at the location
     * @return a delta that makes no change
     * @throws TopicUpdate.FailedPatchException if the location does not exist or the value differs
     */
    public static InternalBinaryDelta test(IBytes value,
                                           CborIndex index,
                                           String path,
                                           IBytes testedValue)
        throws TopicUpdate.FailedPatchException {
        CborIndex.Cursor cursor = index.createCursor(value);

        if (!cursor.find(JSONPointer.parse(path))) {
            throw new TopicUpdate.FailedPatchException("Test failed because key " + path + " was not found in value.");
        }

        // The comparison is on the encoded bytes starting at the node's offset.
        if (!value.contains(testedValue, cursor.offset())) {
            throw new TopicUpdate.FailedPatchException("Test operation failed because value comparison failed.");
        }
        // A successful test leaves the document unchanged.
        return BINARY_DELTA_TYPE.noChange();
    }

    private static CborIndex buildIndexInternal(byte[] value) {
        try {
            return CborIndex.buildIndex(IBytes.toIBytes(value));
        } catch (IOException e) {
            // The exception is unchecked, so it escapes add, replace, copy and move as-is, without
            // being wrapped in FailedPatchException.
            throw new TopicUpdate.InvalidPatchException("Failure to parse the value inserted by a patch.", e);
        }
    }

    /**
     * Generates the delta to insert a value into the json value.
     * @param value the value which we insert into
     * @param insert the value to be inserted
     * @param pos the position to be inserted
     * @param deleteLength the length, in the value, to remove.
     * @return the delta with all the information about the insertion
     */
    public static InternalBinaryDelta generateInsertDelta(IBytes value,
                                                          byte[] insert,
                                                          int pos,
                                                          int deleteLength) {
        IBytesOutputStream stream = IBytesOutputStreamImpl.forThread();
        // The delta is match(0, pos), then the insert, then a match of whatever follows the
        // deleted span. Empty parts are left out. For length 10, pos 3, deleteLength 2 and 4
        // inserted bytes: match 0..3, insert 4, match 5..10, giving 12 bytes.
        int trailing = value.length() - pos - deleteLength;
        if (pos > 0) {
            BinaryDeltaSerialiser.writeMatch(stream, 0, pos);
        }
        if (insert.length > 0) {
            BinaryDeltaSerialiser.writeInsert(stream, insert, 0, insert.length);
        }
        if (trailing > 0) {
            BinaryDeltaSerialiser.writeMatch(stream, pos + deleteLength, trailing);
        }
        // The stream holds match and insert instructions, which are parsed back into a delta.
        return BINARY_DELTA_TYPE.readDelta(stream.toByteArray());
    }

    /**
     * Generates the delta to append a value to the container at the offset. Will figure out if we need to update
     * its cbor length as appropriate.
     * @param value the value which we insert into
     * @param insert the value to be inserted
     * @param offset the position in the byte array that represents the value to append to
     * @param length the length of the container value to append to
     * @return the delta with all the information about the insertion
     */
    public static InternalBinaryDelta generateStructureAppendDelta(IBytes value,
                                                                   byte[] insert,
                                                                   int offset,
                                                                   int length) {
        int oldLength = value.length();
        InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, offset, 1);
        IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);
        int resizeLengthDifference = updatedValue.length() - oldLength;
        // Indefinite-length containers end with a break byte, so the append goes one byte before
        // the container's end. Definite-length containers take it right at the end.
        int terminalCharacterLength = BINARY_DELTA_TYPE.noChange() == resizeDelta ? 1 : 0;
        InternalBinaryDelta insertDelta = generateInsertDelta(
            updatedValue,
            insert,
            offset + length - terminalCharacterLength + resizeLengthDifference,
            0);
        return CompositeBinaryDelta.compose(resizeDelta, insertDelta);
    }

    /**
     * Generates the delta to insert a value into an array, and potentially updates the cbor uint64 header if it needs
     * to be updated.
     * @param value the raw byte array input
     * @param offset the offset where the value will be inserted
     * @param parentOffset the parent array offset where the header may be updated
     * @param insert the value to be inserted
     * @return the delta object which describes the two delta compositions needed
     */
    public static InternalBinaryDelta generateArrayInsertionDelta(IBytes value, int offset, int parentOffset,
                                                                  byte[] insert) {
        int oldLength = value.length();
        InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, parentOffset, 1);
        IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);
        int resizeLengthDifference = updatedValue.length() - oldLength;
        // The parent header comes before the element, so a header that grows or shrinks moves the
        // insertion point by the same amount.
        InternalBinaryDelta insertDelta = generateInsertDelta(updatedValue, insert, offset + resizeLengthDifference, 0);
        return CompositeBinaryDelta.compose(resizeDelta, insertDelta);
    }

    // Rewrites the cbor header at the offset with its length changed by the difference
    static InternalBinaryDelta generateResizeCborElementDelta(IBytes value, int offset, long difference) {
        IBytesInputStream stream = value.asInputStream();
        long skipped = stream.skip(offset);
        assert skipped == offset;
        byte first = (byte) stream.read();
        byte suffix = CborIndex.lowerBits(first);
        //indefinite length
        if (suffix == 0x1f) {
            return BINARY_DELTA_TYPE.noChange();
        } else {
            // The first mask discards the sign extension from byte promotion. The major type is
            // the top three bits, so 0x9A gives 4.
            byte majorType = (byte) (((first) & 0b11111111 & 0b11100000) >> 5);
            // The header size is the initial byte plus the argument bytes uint64ByteLength reports
            // for the suffix. The whole span is replaced.
            int byteLength = (int) CborIndex.uint64ByteLength(suffix) + 1;
            long length = CborIndex.readUInt64(first, stream) + difference;
            IBytesOutputStream header = IBytesOutputStreamImpl.forThread();
            writeCborHeader(header, majorType, (int) length);
            // The bytes are taken out before generateInsertDelta obtains its own forThread stream.
            byte[] replacement = header.toByteArray();
            return generateInsertDelta(value, replacement, offset, byteLength);
        }
    }

    /**
     * Creates the value to be inserted for a key value pair in a json object.
     * @param key the key of the entry
     * @param val the value of the entry
     * @return the value to be inserted into the object
     */
    public static byte[] createKeyValuePair(String key, byte[] val) {
        IBytesOutputStream stream = IBytesOutputStreamImpl.forThread();
        // Major type 3 is a text string, and its length is in UTF-8 bytes, not chars, so "é" gets
        // header 0x62.
        writeCborHeader(stream, 3, FastEncoder.utf8Length(key));
        stream.utf8Encode(key);
        stream.write(val);
        return stream.toByteArray();
    }

    /**
     * Writes the header into the stream.
     * @param stream the stream we want to write into
     * @param type the type of the value we want to encode
     * @param length the length of the value we are encoding
     */
    static void writeCborHeader(IBytesOutputStream stream, int type, int length) {
        // The major type goes in the top three bits. Below 24, the length is inline: type 3,
        // length 5 gives 0x65.
        if (Long.compareUnsigned(length, 24L) < 0) {
            stream.write((type << 5) + length);
        } else if (Long.compareUnsigned(length, 0xffL) <= 0) {
            // Additional info 24 means one length byte follows.
            stream.write((type << 5) + 24);
            stream.write(length);
        } else {
            if (Long.compareUnsigned(length, 0xffffL) <= 0) {
                // Additional info 25 means two big-endian length bytes follow: 300 gives 0x19 0x01
                // 0x2C after the type bits.
                stream.write((type << 5) + 25);
            } else {
                // Additional info 26 means four big-endian length bytes follow. The eight-byte
                // form is never written because length is an int.
                stream.write((type << 5) + 26);
                stream.write((length & 0xff000000) >> 24);
                stream.write((length & 0xff0000) >> 16);
            }
            stream.write((length & 0xff00) >> 8);
            stream.write(length & 0xff);
        }
    }
}
