/*
 * Represents a measured entity name as a class plus parallel lists of dimension labels and values,
 * with ordering, equality and a dotted string form. The dimension methods copy both lists, append
 * to the copies and return a new name, leaving this one unchanged. Ordering compares class, then
 * labels, then values. Equality and hashing use class, values and labels.
 */
package com.dortaria.diffusion.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link MeasuredEntityName}.
 * <p>
 * A name consists of an entity class together with a list of dimension
 * labels and a list of dimension values of the same length.
 */
@Immutable
final class MeasuredEntityNameImpl implements MeasuredEntityName {
    /**
     * Labels are compared without null handling, since both dimension methods reject null labels.
     * Values use nullsFirst because a null value is accepted.
     */
    private static final Comparator<MeasuredEntityName> COMPARATOR =
        Comparator.comparing(MeasuredEntityName::getEntityClass)
            .thenComparing(MeasuredEntityName::getDimensionLabels, compareLists(String::compareTo))
            .thenComparing(MeasuredEntityName::getDimensionValues,
                compareLists(Comparator.nullsFirst(String::compareTo)));
    private final String entityClass;
    private final List<String> labels;
    private final List<String> values;

    private static <T extends Comparable<T>> Comparator<List<T>> compareLists(Comparator<? super T> comparator) {
        // Lexicographic: the first differing element decides, and a prefix sorts first. Example:
        // [a, b] against [a] gives 1, [a] against [a, b] gives -1, and equal lists give 0.
        return (l1, l2) -> {
            final Iterator<T> i1 = l1.iterator();
            final Iterator<T> i2 = l2.iterator();

            while (i1.hasNext()) {
                if (!i2.hasNext()) {
                    return 1;
                }

                int e = comparator.compare(i1.next(), i2.next());
                if (e != 0) {
                    return e;
                }
            }

            if (i2.hasNext()) {
                return -1;
            }

            return 0;
        };
    }

    MeasuredEntityNameImpl(String entityClass,
                           List<String> labels,
                           List<String> values) {

        // The lists are stored as given, not copied; both dimension methods pass freshly built
        // lists.
        this.entityClass = entityClass;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public MeasuredEntityName dimension(
        String label,
        String value) {

        List<String> ls = getDimensionLabels();
        List<String> allLabels = new ArrayList<>(ls.size() + 1);
        allLabels.addAll(ls);
        // A null label throws NullPointerException, while a null value is accepted.
        allLabels.add(Objects.requireNonNull(label, "label"));

        List<String> vs = getDimensionValues();
        List<String> allValues = new ArrayList<>(vs.size() + 1);
        allValues.addAll(vs);
        allValues.add(value);

        return new MeasuredEntityNameImpl(getEntityClass(), allLabels, allValues);
    }

    @Override
    public MeasuredEntityName dimension(List<String> newLabels, List<String> newValues) {
        // The size check comes before the empty check, so labels [] with values [x] throw rather
        // than returning this.
        if (newLabels.size() != newValues.size()) {
            throw new IllegalArgumentException(newLabels + " and " + newValues + " have different sizes");
        }

        if (newLabels.isEmpty()) {
            // With no new dimensions, this instance is returned instead of a copy.
            return this;
        }

        // Any null label throws NullPointerException before anything is built; values may contain
        // nulls.
        newLabels.forEach(Objects::requireNonNull);

        List<String> ls = getDimensionLabels();
        List<String> allLabels = new ArrayList<>(ls.size() + newLabels.size());
        allLabels.addAll(ls);
        allLabels.addAll(newLabels);

        List<String> vs = getDimensionValues();
        List<String> allValues = new ArrayList<>(vs.size() + newValues.size());
        allValues.addAll(vs);
        allValues.addAll(newValues);

        return new MeasuredEntityNameImpl(getEntityClass(), allLabels, allValues);
    }

    /**
     * @return The name of the class of entity being measured.
     */
    @Override
    public String getEntityClass() {
        return entityClass;
    }

    /**
     * @return The dimension labels of this entity.
     */
    @Override
    public List<String> getDimensionLabels() {
        return labels;
    }

    /**
     * @return The dimension values in the same order as {@link #getDimensionLabels()}.
     */
    @Override
    public List<String> getDimensionValues() {
        return values;
    }

    @Override
    public int hashCode() {
        int result = entityClass.hashCode();
        // Combines class, then values, then labels with multiplier 31, using the same fields that
        // equals compares.
        result = 31 * result + values.hashCode();
        result = 31 * result + labels.hashCode();
        return result;
    }

    /**
     * Equality depends on entity class, values and labels.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Only another MeasuredEntityNameImpl can be equal, although compareTo reads parts through
        // the interface and can return 0 for another implementation.
        if (!(o instanceof MeasuredEntityNameImpl)) {
            return false;
        }

        final MeasuredEntityNameImpl other = (MeasuredEntityNameImpl) o;

        return entityClass.equals(other.entityClass) &&
            values.equals(other.values) &&
            labels.equals(other.labels);
    }

    @Override
    public int compareTo(MeasuredEntityName o) {
        return COMPARATOR.compare(this, o);
    }

    @Override
    public String toString() {
        // Labels are omitted. Example: class "log" with values [c1, warn] prints log.c1.warn, and
        // a null value prints as "null".
        if (values.isEmpty()) {
            return entityClass;
        } else {
            return entityClass + "." + String.join(".", values);
        }
    }
}
