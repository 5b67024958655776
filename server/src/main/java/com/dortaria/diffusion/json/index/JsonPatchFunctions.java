package com.dortaria.diffusion.json.index;

import static com.dortaria.diffusion.cbor.index.CborIndex.buildIndex;
import static com.dortaria.diffusion.cbor.index.CborIndex.lowerBits;
import static com.dortaria.diffusion.cbor.index.CborIndex.readUInt64;
import static com.dortaria.diffusion.cbor.index.CborIndex.uint64ByteLength;
import static com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser.writeInsert;
import static com.dortaria.diffusion.datatype.internal.BinaryDeltaSerialiser.writeMatch;
import static com.dortaria.diffusion.io.bytes.IBytes.toIBytes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TopicUpdate.FailedPatchException;
import com.dortaria.diffusion.client.features.TopicUpdate.InvalidPatchException;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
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
 * Utility functions to perform Json patch operations at a low level.
 */
public final class JsonPatchFunctions {

    /**
     * A shared {@link ObjectMapper} that includes the source in locations and ignores unknown properties.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .enable(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Also supplies the noChange() instance that generateStructureAppendDelta compares by
     * identity.
     */
    private static final DeltaType<Binary, InternalBinaryDelta> BINARY_DELTA_TYPE = new BinaryDataTypeImpl()
            .deltaType(InternalBinaryDelta.class);

    private JsonPatchFunctions() { }

    /**
     * Adds a cbor-structure to the source cbor document.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param path the location into which {@code insert} is to be inserted
     * @param insert the cbor encoding of the thing to be inserted
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta add(
            IBytes value,
            CborIndex index,
            String path,
            byte[] insert)
            throws FailedPatchException {

        final JSONPointer pointer = JSONPointer.parse(path);
        final JSONPointer parentPointer = pointer.parent();
        final CborIndex.Cursor cursor = index.createCursor(value);

        // handle root document
        if (pointer.equals(JSONPointer.ROOT)) {
            // Adding at the root replaces the whole document: the delta deletes every byte from
            // offset 0 and inserts the new value.
            index.replace(cursor, buildIndexInternal(insert));
            return generateInsertDelta(value, insert, 0, value.length());
        }

        // Only the parent must already exist; missing intermediate containers are never created.
        if (cursor.find(parentPointer)) {
            try {
                // check if we deal with an array or an object
                if (cursor.type() == CborIndex.Cursor.NodeType.ARRAY) {
                    return generateArrayAddDeltaAndUpdateIndex(value, index, insert, pointer, cursor);
                }
                else if (cursor.type() == CborIndex.Cursor.NodeType.OBJECT) {
                    return generateObjectAddDeltaAndUpdateIndex(value, index, insert, pointer, cursor);
                }
                else {
                    // The parent exists but is a scalar, so nothing can be added under it.
                    throw new FailedPatchException("JSON value does not contain an array or an object");
                }
            }
            catch (CborIndex.IndexModificationException e) {
                throw new FailedPatchException("Failed to apply patch because index update failed.", e);
            }
        }
        else {
            throw new FailedPatchException("Add failed because containing structure of path '" + path
                    + "' does not exist.");
        }
    }

    private static InternalBinaryDelta generateObjectAddDeltaAndUpdateIndex(
            IBytes value,
            CborIndex index,
            byte[] insert,
            JSONPointer pointer,
            CborIndex.Cursor cursor)
            throws CborIndex.IndexModificationException {
        // Offset and length of the parent are captured before cursor.find moves the cursor onto
        // the child.
        final int parentOffset = cursor.offset();
        final int parentLength = cursor.currentNode().length();

        final InternalBinaryDelta delta;

        // object already contains the provided key
        if (cursor.find(pointer.lastSegment())) {
            // the insert will replace the original entry therefore
            // we just generate the insert delta and don't need to resize
            // the remaining elements
            delta = generateInsertDelta(value, insert, cursor.offset(), cursor.currentNode().length());
            // The delta is built from the cursor position before the index is updated. An
            // overwrite leaves the entry count unchanged, so the object header is not resized.
            index.replace(cursor, buildIndexInternal(insert));
        }
        else {
            // key and value pair
            final byte[] fullInsert = createKeyValuePair(pointer.lastSegment().key(), insert);

            // the key doesn't yet exist therefore we insert it into the
            // parent object as the last element
            delta = generateStructureAppendDelta(value, fullInsert, parentOffset, parentLength);
            // The difference is the size of the key header plus key bytes. For key "ab" that is 1
            // + 2 = 3 bytes ahead of the value.
            index.append(pointer.parent(), value, fullInsert.length - insert.length, buildIndexInternal(insert));
        }

        return delta;
    }

    private static InternalBinaryDelta generateArrayAddDeltaAndUpdateIndex(
            IBytes value,
            CborIndex index,
            byte[] insert,
            JSONPointer pointer,
            CborIndex.Cursor cursor)
            throws CborIndex.IndexModificationException {
        final int parentOffset = cursor.offset();
        final int parentLength = cursor.currentNode().length();

        final InternalBinaryDelta delta;

        // array already contains an element at the provided index
        if (cursor.find(pointer.lastSegment())) {
            // adding into an array requires us to adjust the array size
            // itself and then insert therefore we need to resize and insert
            delta = generateArrayInsertionDelta(value, cursor.offset(), parentOffset, insert);
            // Inserting at an existing index shifts that element and all later ones right. The
            // array count is bumped and the bytes go in at the old element's offset.
            index.insert(pointer, value, buildIndexInternal(insert));
        }
        else {
            // With 3 children, "/a/3" and "/a/-" append, while "/a/4" fails.
            if (shouldAppendArray(pointer.lastSegment(), cursor.currentNode())) {
                delta = generateStructureAppendDelta(value, insert, parentOffset, parentLength);
                // Array entries carry no key, so no extra bytes precede the value.
                index.append(pointer.parent(), value, 0, buildIndexInternal(insert));
            }
            else {
                throw new FailedPatchException("A patch failed because an operation attempted to insert a value in"
                        + " an array at a position that didn't exist.");
            }
        }

        return delta;
    }

    /**
     * Returns {@code true} if the array possibly needs to be extended. This is the case if either
     * the array element key is a single dash (does not represent an actual entry but indicates the end of)
     * an array or if the array index provided equals the number of children in the array. This would mean
     * as well that we are trying to append to the end of the array.
     *
     * @param last the last segment of the JSON Pointer
     * @param node the cbor node of the parent element
     * @return {@code true} if the patch indicates that the array can be extended.
     */
    public static boolean shouldAppendArray(JSONPointer.Segment last, CborIndex node) {
        // The "-" test comes first, so index() is not consulted for it.
        return "-".equals(last.key()) || node.hasNChildren(last.index());
    }

    /**
     * Removes cbor structure from the source cbor document.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param path the location from which to remove the cbor structure
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta remove(IBytes value, CborIndex index, String path) throws FailedPatchException {
        final JSONPointer pointer = JSONPointer.parse(path);

        // removing the root document is not supported
        if (pointer.equals(JSONPointer.ROOT)) {
            throw new FailedPatchException("Cannot remove root document.");
        }

        final CborIndex.Cursor cursor = index.createCursor(value);

        // If the path of the element to remove does not exist
        // the same error as if the leaf (last element) to remove
        // does not exist is returned. This indicates an issue
        // with the update itself rather than the path elements
        // leading up to the leaf to remove
        if (!cursor.find(pointer.parent())) {
            throw new FailedPatchException("Remove failed because location '" + path + "' does not exist.");
        }
        // Captured before the cursor moves onto the element to be removed.
        final int parentValueStart = cursor.offset();

        if (cursor.find(pointer.lastSegment())) {
            final int oldLength = value.length();

            // delta that decrements the size of the containing structure
            InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, parentValueStart, -1);
            IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);

            // if the length of the value is modified due to the resize operation then we need to
            // adjust the offset of where the element begins
            final int resizeLengthDifference = updatedValue.length() - oldLength;

            // delta that removes the actual element
            InternalBinaryDelta insertDelta =
                    generateInsertDelta(updatedValue, new byte[0],
                            cursor.offset() - cursor.keyLength() + resizeLengthDifference,
                            cursor.currentNode().length() + cursor.keyLength());

            // The index is updated only after the cursor has supplied the offsets and lengths used
            // above.
            index.remove(cursor);
            // Order matters: the removal offsets are relative to the value with the resize already
            // applied.
            return CompositeBinaryDelta.compose(resizeDelta, insertDelta);
        }
        else {
            throw new FailedPatchException("Remove failed because location '" + path + "' does not exist.");
        }
    }

    /**
     * Replaces the cbor structure at the path with the desired one.
     * If the cbor structure at the path location does not exist a {@link FailedPatchException} is thrown.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param path the location at which cbor structure is to be replaced
     * @param insert the cbor encoding of the thing to replace the cbor at location {@code path}
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta replace(IBytes value, CborIndex index, String path, byte[] insert)
            throws FailedPatchException {

        final JSONPointer pointer = JSONPointer.parse(path);
        final CborIndex.Cursor cursor = index.createCursor(value);

        if (cursor.find(pointer)) {
            // Replacement keeps the number of entries, so the containing header is not touched.
            InternalBinaryDelta delta = generateInsertDelta(value, insert, cursor.offset(),
                    cursor.currentNode().length());
            index.replace(cursor, buildIndexInternal(insert));
            return delta;
        }
        else {
            throw new FailedPatchException("Replace failed because location '" + path + "' does not exist.");
        }
    }

    /**
     * Copies cbor structure from one location to another within the source cbor document.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param from the location from which to copy
     * @param to the location to add the cbor structure to
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta copy(IBytes value, CborIndex index, String from, String to)
            throws FailedPatchException {

        final CborIndex.Cursor cursor = index.createCursor(value);

        if (cursor.find(JSONPointer.parse(from))) {
            // The source bytes are copied out before add modifies the index. The copy is then
            // added exactly like a literal value.
            return add(value, index, to, cursor.readValueCopy().toByteArrayInternal());
        }
        else {
            throw new FailedPatchException("Copy failed because source location '" + from + "' does not exist.");
        }
    }

    /**
     * Moves cbor structure from one location to another within the source cbor document.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param from the location from which to move
     * @param to the location to add the moved cbor structure to
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta move(IBytes value, CborIndex index, String from, String to)
            throws FailedPatchException {

        // The from location can not be a prefix of the path location as the value to be moved
        // is removed from the containing structure of the path location before it itself is
        // added to it.
        if (to.startsWith(from + "/")) {
            // Appending "/" means "/a" cannot move to "/a/b", but may move to "/ab". A target
            // equal to the source is not rejected here.
            throw new FailedPatchException("The from location can not be a prefix of the path location");
        }

        final JSONPointer pointer = JSONPointer.parse(from);
        final CborIndex.Cursor cursor = index.createCursor(value);
        // A null result means the source path does not exist.
        final IBytes insert = cursor.readValueCopy(pointer);

        if (insert != null) {
            // The source is removed first, and the index is updated with it. The target path is
            // then resolved against the value with the removal applied, so array indices after the
            // source have already shifted.
            InternalBinaryDelta removeDelta = remove(value, index, from);
            return CompositeBinaryDelta.compose(removeDelta,
                    add(DeltaModifiedIBytes.create(value, removeDelta), index, to,
                            insert.toByteArrayInternal()));
        }
        else {
            throw new FailedPatchException("Move failed because source location '" + from + "' does not exist.");
        }
    }

    /**
     * Tests that the specified key actually exists and that the given value is equal.
     *
     * @param value the source cbor document
     * @param index the index of the source cbor document
     * @param path the location of the cbor structure to test
     * @param testedValue the cbor structure comparison is performed against
     * @throws FailedPatchException If there is a problem applying the patch
     * @return The delta describing the transformation
     */
    public static InternalBinaryDelta test(IBytes value, CborIndex index, String path, IBytes testedValue)
            throws FailedPatchException {

        final CborIndex.Cursor cursor = index.createCursor(value);

        if (cursor.find(JSONPointer.parse(path))) {
            if (value.contains(testedValue, cursor.offset())) {
                // A passing test changes nothing, so it adds nothing when composed with other
                // operations.
                return BINARY_DELTA_TYPE.noChange();
            }
            else {
                throw new FailedPatchException("Test operation failed because value comparison failed.");
            }
        }
        else {
            throw new FailedPatchException("Test failed because key " + path + " was not found in value.");
        }
    }

    /**
     * Utility method that converts a {@code byte} array to a {@link CborIndex}.
     */
    private static CborIndex buildIndexInternal(byte[] value) {
        try {
            return buildIndex(toIBytes(value));
        }
        catch (IOException e) {
            // Unparsable inserted bytes make the patch itself invalid, so an InvalidPatchException
            // is thrown rather than a FailedPatchException.
            throw new InvalidPatchException("Failure to parse the value inserted by a patch.", e);
        }
    }

    /**
     * Generates a delta for an insert operation.
     *
     * @param value the source cbor document
     * @param insert the cbor value to insert at position 'pos'
     * @param pos the position at which to insert
     * @param deleteLength the number of bytes starting at 'pos' that are replaced by the insert
     */
    public static InternalBinaryDelta generateInsertDelta(IBytes value, byte[] insert, int pos, int deleteLength) {
        final IBytesOutputStream bytesOutputStream = IBytesOutputStreamImpl.forThread();

        // For a 10-byte value, pos 3 and deleteLength 2, the delta is: match bytes 0 to 3, insert,
        // then match 5 bytes from offset 5. Empty parts are skipped.
        final int trailing = value.length() - pos - deleteLength;

        if (pos > 0) {
            writeMatch(bytesOutputStream, 0, pos);
        }
        if (insert.length > 0) {
            writeInsert(bytesOutputStream, insert, 0, insert.length);
        }
        if (trailing > 0) {
            writeMatch(bytesOutputStream, pos + deleteLength, trailing);
        }

        return BINARY_DELTA_TYPE.readDelta(bytesOutputStream.toByteArray());
    }

    /**
     * An insert for adding to the end of an array or object, incrementing the size of the structure.
     *
     * @param value the source value to perform the insert on.
     * @param insert the sequence of bytes to insert.
     * @param offset the offset of the array or object.
     * @param length the length of the array or object.
     */
    public static InternalBinaryDelta generateStructureAppendDelta(
            IBytes value,
            byte[] insert,
            int offset,
            int length) {
        final int oldLength = value.length();
        InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, offset, 1);

        IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);

        // if the length of the value is modified due to the resize operation then we need to
        // adjust the offset of where the element begins
        final int resizeLengthDifference = updatedValue.length() - oldLength;

        // noChange means the structure has indefinite length and ends with a one-byte break
        // marker. The insert must then go before that marker, while a definite-length structure
        // has no terminator. This rests on noChange() returning the same instance each time.
        final int terminalCharacterLength = BINARY_DELTA_TYPE.noChange() == resizeDelta ? 1 : 0;

        // Indefinite object at offset 0 with length 10: insert at 0 + 10 - 1 + 0 = 9. Definite
        // object whose header grows by one byte: insert at 0 + 10 - 0 + 1 = 11.
        InternalBinaryDelta insertDelta =
                generateInsertDelta(
                        updatedValue,
                        insert,
                        offset + length - terminalCharacterLength + resizeLengthDifference,
                        0);

        return CompositeBinaryDelta.compose(resizeDelta, insertDelta);
    }

    /**
     * Inserts bytes into an array at the given offset, incrementing the size of the array.
     *
     * @param value       the json.
     * @param offset      the offset to start to write from.
     * @param parentOffset    the offset in the json where the array structure begins
     * @param insert the bytes to insert.
     */
    public static InternalBinaryDelta generateArrayInsertionDelta(
            IBytes value,
            int offset,
            int parentOffset,
            byte[] insert) {
        final int oldLength = value.length();
        // Arrays only; the header at parentOffset is rewritten before the element bytes are
        // inserted.
        InternalBinaryDelta resizeDelta = generateResizeCborElementDelta(value, parentOffset, 1);

        IBytes updatedValue = DeltaModifiedIBytes.create(value, resizeDelta);

        // if the length of the value is modified due to the resize operation then we need to
        // adjust the offset of where the element begins
        final int resizeLengthDifference = updatedValue.length() - oldLength;

        InternalBinaryDelta insertDelta =
                generateInsertDelta(
                        updatedValue,
                        insert,
                        offset + resizeLengthDifference,
                        0);

        return CompositeBinaryDelta.compose(resizeDelta, insertDelta);
    }

    /**
     * Returns a delta that rewrites the header of a cbor element with its length changed by
     * {@code difference}. Will be no change if the element has indefinite length.
     *
     * @param value the source cbor document
     * @param pos the position of the cbor element to modify
     * @param difference the difference in new length and old length
     */
    static InternalBinaryDelta generateResizeCborElementDelta(IBytes value,
                                                                       int pos,
                                                                       long difference) {

        IBytesInputStream in = value.asInputStream();
        long skipped = in.skip(pos);
        assert skipped == pos;
        // The CBOR initial byte holds the major type in its top three bits and the additional
        // information in its low five bits.
        final byte first = (byte) in.read();
        final byte suffix = lowerBits(first);

        /*
         * We never resize arrays or objects with indefinite length because the key is
         * one byte long which can not be modified.
         */
        if (suffix == 31) {
            return BINARY_DELTA_TYPE.noChange();
        }

        final byte majorType = (byte) ((first & ~0x1f) >> 5);
        // The old header is one byte plus the count bytes that follow it for this suffix. Exactly
        // that many bytes are replaced.
        final int byteLength = (int) uint64ByteLength(suffix) + 1;
        long length = readUInt64(first, in) + difference;

        IBytesOutputStream bytesOutputStream = IBytesOutputStreamImpl.forThread();

        // The new count may need a wider or narrower header than the old one, so the document
        // length can change. Callers measure this as resizeLengthDifference.
        writeCborHeader(bytesOutputStream, majorType, (int) length);

        // The bytes are taken out before generateInsertDelta asks forThread for a stream.
        byte[] replacement = bytesOutputStream.toByteArray();

        return generateInsertDelta(value, replacement, pos, byteLength);
    }

    public static byte[] createKeyValuePair(String key, byte[] val) {
        final IBytesOutputStream bytesOutputStream = IBytesOutputStreamImpl.forThread();

        // the key is written as a cbor text string (major type 3), followed by the value
        final int keyLength = FastEncoder.utf8Length(key);
        // Key "ab" gives header 0x62. A 30-byte key needs 0x78 0x1E, since 30 is not below 24.
        writeCborHeader(bytesOutputStream, 3, keyLength);
        bytesOutputStream.utf8Encode(key);

        bytesOutputStream.write(val);
        return bytesOutputStream.toByteArray();
    }

    /**
     * Writes a cbor header into the stream.
     *
     * @param outputStream stream to write to
     * @param typeCode the cbor major type of the element.
     * @param length the length of the element or value to write.
     */
    static void writeCborHeader(IBytesOutputStream outputStream, int typeCode, int length) {
        // Below 24 the length fits in the initial byte. Up to 255 adds one byte (24), up to 65535
        // adds two (25), otherwise four (26). An int never needs the eight-byte form. For example,
        // type 4 with length 300 gives 0x99 0x01 0x2C.
        if (Long.compareUnsigned(length, 24) < 0) {
            outputStream.write((typeCode << 5) + length);
        }
        else if (Long.compareUnsigned(length, 255) <= 0) {
            outputStream.write((typeCode << 5) + 24);
            outputStream.write(length);
        }
        else {
            if (Long.compareUnsigned(length, 65535) <= 0) {
                outputStream.write((typeCode << 5) + 25);
            }
            else {
                outputStream.write((typeCode << 5) + 26);
                outputStream.write((length & 0xff000000) >> 24);
                outputStream.write((length & 0x00ff0000) >> 16);
            }

            outputStream.write((length & 0x0000ff00) >> 8);
            outputStream.write((length & 0x000000ff));
        }
    }

}
