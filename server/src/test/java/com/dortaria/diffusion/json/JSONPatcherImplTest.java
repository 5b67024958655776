/*
 * Compiles JSON Patch documents into operations and applies them to CBOR-encoded JSON values. The
 * result is either the patched bytes or a binary delta that a JSON delta type can apply. Strict
 * patching stops at the first failing operation and reports its index, while lenient patching
 * skips failures and carries on. Malformed patches are refused when compiled.
 */
package com.dortaria.diffusion.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;

import org.junit.jupiter.api.Test;

/**
 * JSON patches compiled and applied to CBOR values by {@link JSONPatcherImpl}.
 */
class JSONPatcherImplTest {

    private final JSONPatcher patcher = new JSONPatcherImpl();
    /**
     * Parses text into CBOR-backed JSON values and reads patched bytes back as text.
     */
    private final JSONDataType json = new JSONDataTypeImpl();

    private JSON value(String text) {
        return json.fromJsonString(text);
    }

    private String text(IBytes bytes) {
        return json.readValue(bytes.toByteArray()).toJsonString();
    }

    @Test
    void patchAppliesOperationsInTurn() throws Exception {
        // Six operations, one of each kind, applied in order to {a:[1,2], b:true, c:"s"}.
        final PatchOperation[] ops = patcher.compilePatch(
            "[{\"op\":\"test\",\"path\":\"/a/1\",\"value\":2}," +
                "{\"op\":\"replace\",\"path\":\"/a/0\",\"value\":{\"x\":\"y\"}}," +
                "{\"op\":\"add\",\"path\":\"/a/-\",\"value\":3}," +
                "{\"op\":\"remove\",\"path\":\"/b\"}," +
                "{\"op\":\"copy\",\"from\":\"/c\",\"path\":\"/d\"}," +
                "{\"op\":\"move\",\"from\":\"/c\",\"path\":\"/e~1f\"}]");
        assertEquals(6, ops.length);

        final IBytes patched = patcher.patch(IBytes.toIBytes(value("{\"a\":[1,2],\"b\":true,\"c\":\"s\"}")), ops);

        // test passes because /a/1 is 2, replace puts the object at /a/0, and - appends 3. Then b
        // is removed, and c is copied to d and moved to e/f, where ~1 stands for a slash, so c is
        // gone.
        assertEquals("{\"a\":[{\"x\":\"y\"},2,3],\"d\":\"s\",\"e/f\":\"s\"}", text(patched));
    }

    @Test
    void calculatedDeltaTurnsValueIntoPatchedValue() throws Exception {
        final JSON original = value("{\"name\":\"n\",\"list\":[\"p\",\"q\"]}");
        final PatchOperation[] ops = patcher.compilePatch(
            "[{\"op\":\"add\",\"path\":\"/list/1\",\"value\":\"r\"},{\"op\":\"replace\",\"path\":\"/name\",\"value\":7}]");

        final IBytes bytes = IBytes.toIBytes(original);
        // The delta is computed from the CBOR bytes and an index built over them. Read as a binary
        // delta and applied, it inserts r at index 1, which moves q to index 2, and it sets name
        // to the number 7.
        final IBytes delta = patcher.calculateDelta(bytes, CborIndex.buildIndex(bytes), ops);

        final DeltaType<JSON, BinaryDelta> deltas = json.deltaType(BinaryDelta.class);
        final JSON patched = deltas.apply(original, deltas.readDelta(delta.toByteArray()));
        assertEquals("{\"name\":7,\"list\":[\"p\",\"r\",\"q\"]}", patched.toJsonString());
    }

    @Test
    void failedOperationIsNamedByItsIndexAndSkippedWhenLenient() throws Exception {
        final IBytes original = IBytes.toIBytes(value("{\"a\":1}"));
        final PatchOperation[] ops = patcher.compilePatch(
            "[{\"op\":\"add\",\"path\":\"/b\",\"value\":2},{\"op\":\"test\",\"path\":\"/a\",\"value\":5}," +
                "{\"op\":\"add\",\"path\":\"/c\",\"value\":3}]");

        final JSONPatchException e = assertThrows(JSONPatchException.class, () -> patcher.patch(original, ops));
        // The add at index 0 succeeds, but the test at index 1 fails because a is 1, not 5, so the
        // reported index is 1.
        assertEquals(1, e.getFailedOperation());
        final JSONPatchException missing = assertThrows(JSONPatchException.class,
            () -> patcher.patch(original, patcher.compilePatch("[{\"op\":\"remove\",\"path\":\"/zz\"}]")));
        // Removing an absent member also fails, at index 0.
        assertEquals(0, missing.getFailedOperation());

        // Lenient patching skips the failed test and applies both adds.
        assertEquals("{\"a\":1,\"b\":2,\"c\":3}", text(patcher.patchLenient(original, ops)));
    }

    @Test
    void invalidPatchesAreRejectedWhenCompiled() {
        // Each of these is refused: not an array, an unclosed array, an unknown op, add without
        // value, move without from, a missing op, a path without its leading slash, the escape ~2,
        // and an element that is not an object.
        for (String patch : new String[] {
            "{\"op\":\"remove\",\"path\":\"/a\"}",
            "[{\"op\":\"remove\",\"path\":\"/a\"}",
            "[{\"op\":\"jump\",\"path\":\"/a\"}]",
            "[{\"op\":\"add\",\"path\":\"/a\"}]",
            "[{\"op\":\"move\",\"path\":\"/a\"}]",
            "[{\"path\":\"/a\"}]",
            "[{\"op\":\"remove\",\"path\":\"a\"}]",
            "[{\"op\":\"remove\",\"path\":\"/a~2\"}]",
            "[1]"}) {
            assertThrows(JSONPatchException.class, () -> patcher.compilePatch(patch), patch);
        }
    }
}
