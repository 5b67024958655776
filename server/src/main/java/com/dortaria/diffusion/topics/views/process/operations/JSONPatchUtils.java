package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.repackaged.jackson.core.io.JsonStringEncoder;

/**
 * Formats the JSON patch operations of topic view processes.
 */
final class JSONPatchUtils {

    private JSONPatchUtils() {
    }

    /**
     * @param pointer where to add
     * @param value the value
     * @return an {@code add} operation
     */
    static String formatAddPatchOperation(JSONPointer pointer, Value value) {
        return formatAddPatchOperation(pointer, value.getJsonValue());
    }

    /**
     * @param pointer where to add
     * @param jsonValue the value as JSON text
     * @return an {@code add} operation
     */
    static String formatAddPatchOperation(JSONPointer pointer, String jsonValue) {
        return "{\"op\":\"add\",\"path\":" + quote(pointer.toString()) + ",\"value\":" + jsonValue + '}';
    }

    /**
     * @param pointer what to remove
     * @return a {@code remove} operation
     */
    static String formatRemovePatchOperation(JSONPointer pointer) {
        return "{\"op\":\"remove\",\"path\":" + quote(pointer.toString()) + '}';
    }

    private static String quote(String text) {
        return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + '"';
    }
}
