package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.Arrays;

/**
 * Utility class for dealing with the compact arrays of nullable objects.
 *
 */
final class CborIndexArrayFunctions {

    /**
     * The initial size of the array on first insert.
     */
    private static final int INITIAL_SIZE = ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.cbor_index.children_initial_capacity", 4);

    private CborIndexArrayFunctions() {
        // Utility class
    }

    /**
     * Returns the size of the array. Assumes that a compact array.
     *
     * @param array
     *            the array of objects.
     * @return the size.
     */
    public static int size(CborIndex[] array) {
        // Scans from the end so that trailing null slots are skipped, e.g. [a, b, null, null]
        // gives 2. This only counts correctly when there are no holes before the last element.
        for (int i = array.length - 1; i > -1; i--) {
            if (array[i] != null) {
                return i + 1;
            }
        }

        // A zero-length or all-null array has size 0.
        return 0;
    }

    /**
     * Checks if the array {@code size} is correct. Assumes that a compact array with no
     * holes up to the {@code size}.
     *
     * @param array the array of objects.
     * @param size the size.
     * @return {@code true} if the array has the given size, {@code false} otherwise.
     */
    public static boolean isSize(CborIndex[] array, int size) {
        if (size < 0 || size > array.length) {
            return false;
        }

        if (size == 0) {
            // Either an empty array or all elements are null
            return array.length == 0 || array[0] == null;
        }

        if (size == array.length) {
            return array[size - 1] != null;
        }

        // Inside the capacity, the last used slot must be filled and the next one empty, e.g. size
        // 2 holds for [a, b, null, null].
        return array[size - 1] != null && array[size] == null;
    }

    /**
     * Test an index against the bounds of an array. Will use the object at that index, to
     * determine if that is within the used range of the array.
     *
     * @param array
     *            the array of objects
     * @param index
     *            the index to test
     * @return {@code true} if the {@code index} was within bounds. {@code false} otherwise.
     */
    public static boolean withinBounds(CborIndex[] array, int index) {
        return index > -1 && index < array.length && array[index] != null;
    }

    /**
     * Appends a child to a nullable array.
     *
     * @param array
     *            the array of objects.
     * @param element
     *            the object to append
     * @return the array, or a grown copy of it, containing the {@code element}
     */
    public static CborIndex[] append(CborIndex[] array, CborIndex element) {
        final int size = size(array);
        final CborIndex[] ret = size < array.length
                ? array
                : Arrays.copyOf(array, Math.max(INITIAL_SIZE, array.length << 1));
        ret[size] = element;

        return ret;
    }

    /**
     * Inserts a new element at the specified index along with expanding the capacity as required.
     *
     * @param array
     *            the array of objects
     * @param element
     *            the object to insert
     * @param index
     *            the index to insert the {@code element} into
     * @return the array, or a grown copy of it, containing the inserted element
     */
    public static CborIndex[] insert(CborIndex[] array, CborIndex element, int index) {
        final CborIndex[] ret = ensureCapacity(array);
        // Shifts only when the slot is occupied. ensureCapacity leaves the last slot free, so
        // moving the tail up by one stays in bounds.
        if (ret[index] != null) {
            System.arraycopy(ret, index, ret, index + 1, size(ret) - index);
        }
        ret[index] = element;

        return ret;
    }

    /**
     * Removes the element at the specified index by shifting all later elements down.
     *
     * @param array
     *            the array on which the operation is performed
     * @param index
     *            the index at which removal is to take place
     */
    public static void delete(CborIndex[] array, int index) {
        final int end = size(array) - 1;
        // Moving the later elements down overwrites the removed slot. The old last slot is then
        // cleared so that the array stays compact.
        System.arraycopy(array, index + 1, array, index, end - index);
        array[end] = null;
    }

    private static CborIndex[] ensureCapacity(CborIndex[] array) {
        if (array.length == 0) {
            return new CborIndex[INITIAL_SIZE];
        }

        // A free last slot means there is room for one more element, so the same array is reused.
        if (array[array.length - 1] == null) {
            return array;
        }

        return Arrays.copyOf(array, array.length << 1);
    }
}
