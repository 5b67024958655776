package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import net.jcip.annotations.Immutable;

/**
 * Binary deltas between the serialised forms of a data type's values. A delta keeps the common
 * prefix and suffix of the old and new forms and inserts the bytes between them; where that is no
 * shorter than the new form, it inserts the whole new form, a replacement.
 *
 * @param <V> the value type
 * @param <B> the type of the serialised form
 */
@Immutable
public final class BinaryDeltaType<V, B extends IBytes> implements DeltaType<V, BinaryDelta> {

    private final DataType<V> theDataType;

    /**
     * Constructor.
     *
     * @param dataType serialises and reads the values
     */
    public BinaryDeltaType(DataType<V> dataType) {
        theDataType = dataType;
    }

    /**
     * @param delta a binary delta
     * @return true if the delta replaces the whole value
     */
    public static boolean isReplacement(BinaryDelta delta) {
        return ((InternalBinaryDelta) delta).isReplacement();
    }

    @Override
    public BinaryDelta diff(V oldValue, V newValue) {
        return diff(IBytes.toIBytes(theDataType.toBytes(oldValue)), IBytes.toIBytes(theDataType.toBytes(newValue)));
    }

    private static InternalBinaryDelta diff(IBytes oldBytes, IBytes newBytes) {
        if (oldBytes.equalBytes(newBytes)) {
            return InternalBinaryDelta.NO_CHANGE;
        }
        final byte[] a = oldBytes.toByteArrayInternal();
        final byte[] b = newBytes.toByteArrayInternal();
        final int limit = Math.min(a.length, b.length);
        int prefix = 0;
        while (prefix < limit && a[prefix] == b[prefix]) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < limit - prefix && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) {
            suffix++;
        }
        final IBytesOutputStream out = new IBytesOutputStreamImpl();
        if (prefix > 0) {
            BinaryDeltaSerialiser.writeMatch(out, 0, prefix);
        }
        final int insertLength = b.length - prefix - suffix;
        if (insertLength > 0 || prefix == 0 && suffix == 0) {
            BinaryDeltaSerialiser.writeInsert(out, b, prefix, insertLength);
        }
        if (suffix > 0) {
            BinaryDeltaSerialiser.writeMatch(out, a.length - suffix, suffix);
        }
        if (out.length() >= b.length && (prefix > 0 || suffix > 0)) {
            // A delta no shorter than the new value is not worth sending: replace the whole value.
            final IBytesOutputStream whole = new IBytesOutputStreamImpl();
            BinaryDeltaSerialiser.writeInsert(whole, b, 0, b.length);
            return InternalBinaryDelta.read(whole.toIBytes());
        }
        return InternalBinaryDelta.read(out.toIBytes());
    }

    @Override
    public V apply(V oldValue, BinaryDelta delta) throws InvalidDataException {
        final IBytes result = ((InternalBinaryDelta) delta).apply(IBytes.toIBytes(theDataType.toBytes(oldValue)));
        return theDataType.readValue(result);
    }

    @Override
    public BinaryDelta readDelta(Bytes bytes) throws InvalidDataException {
        return InternalBinaryDelta.read(IBytes.toIBytes(bytes));
    }

    @Override
    public BinaryDelta readDelta(byte[] bytes) throws InvalidDataException {
        return InternalBinaryDelta.read(IBytes.toIBytes(bytes));
    }

    @Override
    public Bytes toBytes(BinaryDelta delta) {
        return ((InternalBinaryDelta) delta).toIBytes();
    }

    @Override
    public BinaryDelta noChange() {
        return InternalBinaryDelta.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(V value, BinaryDelta delta) {
        return theDataType.toBytes(value).length() <= ((InternalBinaryDelta) delta).length();
    }
}
