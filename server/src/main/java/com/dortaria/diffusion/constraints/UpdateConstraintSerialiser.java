/*
 * Encodes an update constraint as a one-byte id taken from getId, followed by the fields of that
 * kind, and decodes it by switching on that byte. Conjunctions and disjunctions recurse into their
 * left and then right operands, so the stream is a prefix walk of the constraint tree. Write and
 * read must agree on the field order for every id.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of an {@link UpdateConstraint}: the kind of {@link Constraint} as a byte, then
 * what that kind holds; a conjunction or disjunction holds its two constraints.
 */
@Immutable
public final class UpdateConstraintSerialiser extends AbstractSerialiser<UpdateConstraint> {

    @Override
    public void write(OutputStream out, UpdateConstraint value) throws IOException {
        // The cast requires every value passed in to implement Constraint; any other
        // UpdateConstraint throws ClassCastException here.
        final Constraint constraint = (Constraint) value;
        // Kinds that carry no fields, such as Unconstrained, match none of the branches below, so
        // only this byte is written for them.
        EncodedDataCodec.writeByte(out, (byte) constraint.getId());
        if (constraint instanceof Conjunction) {
            write(out, ((Conjunction) constraint).getLeft());
            write(out, ((Conjunction) constraint).getRight());
        }
        else if (constraint instanceof Disjunction) {
            write(out, ((Disjunction) constraint).getLeft());
            write(out, ((Disjunction) constraint).getRight());
        }
        else if (constraint instanceof TopicValueConstraint) {
            final TopicValueConstraint topicValue = (TopicValueConstraint) constraint;
            // The operator travels as its enum ordinal, so the order of the Operator constants is
            // part of the wire format.
            EncodedDataCodec.writeByte(out, (byte) topicValue.getOperator().ordinal());
            EncodedDataCodec.writeByte(out, TopicTypeCodes.TOPIC_TYPES.converter().toByte(topicValue.getValueType()));
            EncodedDataCodec.writeByteArray(out, topicValue.getBytes().toByteArray());
        }
        else if (constraint instanceof Locked) {
            EncodedDataCodec.writeString(out, ((Locked) constraint).getLockName());
            EncodedDataCodec.writeInt64(out, ((Locked) constraint).getSequence());
        }
        else if (constraint instanceof PartialJSONImpl) {
            final PartialJSONImpl partialJSON = (PartialJSONImpl) constraint;
            // Each entry pairs a JSON pointer with its CBOR bytes, in the insertion order that
            // PartialJSONImpl keeps; the reader expects a 32-bit count followed by that many
            // pointer and byte-array pairs.
            EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString,
                (o, bytes) -> EncodedDataCodec.writeByteArray(o, bytes.toByteArray()), partialJSON.getWith());
            EncodedDataCodec.writeStrings(out, partialJSON.getWithout());
        }
    }

    @Override
    protected UpdateConstraint readUnchecked(InputStream in) throws IOException {
        final byte id = EncodedDataCodec.readByte(in);
        switch (id) {
        case 0:
            return Unconstrained.get();
        case 1:
            // Java evaluates arguments from left to right, so the left operand is read before the
            // right, matching the order in write.
            return new Conjunction(read(in), read(in));
        case 2:
            return new TopicValueConstraint(
                UpdateConstraint.Operator.values()[EncodedDataCodec.readByte(in)],
                TopicTypeCodes.TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in)),
                IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
        case 3:
            return NoValue.get();
        case 4:
            return new Locked(EncodedDataCodec.readString(in), EncodedDataCodec.readInt64(in));
        case 5:
            return NoTopic.get();
        case 6:
            // Rebuilding into LinkedHashMap and LinkedHashSet keeps the pointer order from the
            // stream; if a pointer is repeated, put keeps its last value.
            final int size = EncodedDataCodec.readInt32(in);
            final Map<String, IBytes> with = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                with.put(EncodedDataCodec.readString(in), IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
            }
            return new PartialJSONImpl(with, new LinkedHashSet<>(EncodedDataCodec.readStrings(in)));
        case 7:
            return new Disjunction(read(in), read(in));
        default:
            // An unrecognised id stops decoding with IOException, so a stream never yields a
            // partial constraint.
            throw new IOException("Unknown update constraint " + id);
        }
    }
}
