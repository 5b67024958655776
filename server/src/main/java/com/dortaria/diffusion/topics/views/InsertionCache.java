package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Caches, for one evaluation, the values read from topics to be inserted into reference topic values, so that each
 * topic and pointer is read once.
 */
@ThreadSafe
final class InsertionCache {

    @GuardedBy("this")
    private final Map<Pair<String, JSONPointer>, Optional<IBytes>> theValues = new HashMap<>();

    /**
     * Get the part of the source topic value at a pointer.
     *
     * @param source the source topic
     * @param pointer the pointer
     * @return the part of the value, or {@code null} if there is none
     */
    synchronized IBytes getInsertionValueFromSource(ReferenceSource source, JSONPointer pointer) {
        return theValues
            .computeIfAbsent(Pair.of(source.getPath(), pointer), k -> read(source, pointer))
            .orElse(null);
    }

    /**
     * Get the part of the value of the topic at a path at a pointer.
     *
     * @param insertionPath the path of the topic
     * @param pointer the pointer
     * @param viewContext the topic view context, which finds the topic
     * @return the part of the value, or {@code null} if there is no such topic or part
     */
    synchronized IBytes getInsertionValue(String insertionPath, JSONPointer pointer, TopicViewContext viewContext) {
        return theValues
            .computeIfAbsent(
                Pair.of(insertionPath, pointer),
                k -> {
                    final ReferenceSource topic = viewContext.getTopicForView(insertionPath);
                    return topic == null ? Optional.empty() : read(topic, pointer);
                })
            .orElse(null);
    }

    private static Optional<IBytes> read(ReferenceSource topic, JSONPointer pointer) {
        final IBytes value = topic.getBinaryValueForTopicViewEvaluations();
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(CborIndex.buildIndex(value).createCursor(value).readValueCopy(pointer));
        }
        catch (IOException e) {
            // A value that is not CBOR has no parts to insert.
            return Optional.empty();
        }
    }
}
