package com.dortaria.diffusion.collections;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.lang.reflect.Field;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An immutable version of {@link RegularEnumSet}.
 * <P>
 * This implementation shares its data structure ({@code Enum[] universe} and {@code long elements}) with
 * {@link RegularEnumSet}. That data structure requires the declaring {@code Enum} class to have no more than 64
 * elements.
 *
 * @param <E> Implementing {@link Enum} class.
 */
@Immutable
public final class ImmutableEnumSet<E extends Enum<E>> extends AbstractSet<E> {

    /**
     * Has no constants, so EnumSet.noneOf(Dummy.class) yields the JDK's small-universe (64 or
     * fewer) EnumSet class. It is also the element type of EMPTY.
     */
    private enum Dummy {
        ;
    }

    private static final Logger LOG = I18nLogger.getLogger(ImmutableEnumSet.class);

    /**
     * Chosen once at class initialisation: direct field access when reflection succeeds, otherwise
     * a fallback through the public API.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Function<EnumSet<?>, ImmutableEnumSet<?>> FROM = (Function) createFrom();
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final BiPredicate<ImmutableEnumSet<?>, EnumSet<?>> ADD_ALL_TO = (BiPredicate) createAddAllTo();

    /**
     * EMPTY has a zero-length universe and is shared by every element type through the unchecked
     * cast in empty().
     */
    private static final ImmutableEnumSet<Dummy> EMPTY = new ImmutableEnumSet<>(new Dummy[0], 0L);
    /**
     * Single-entry cache of the last created set. A miss only costs a new instance.
     */
    private static volatile ImmutableEnumSet<?> lastValueCache = EMPTY;

    private static <E extends Enum<E>> ImmutableEnumSet<E> fromCacheOrCreate(E[] universe, long elements) {
        // Read the volatile once so the check and the returned value refer to the same instance.
        final ImmutableEnumSet<?> c = lastValueCache;
        // Universe is compared by identity, so a separately obtained array misses the cache.
        if (c.elements == elements && c.universe == universe) {
            @SuppressWarnings("unchecked")
            ImmutableEnumSet<E> asE = (ImmutableEnumSet<E>) c;
            return asE;
        }

        ImmutableEnumSet<E> result = new ImmutableEnumSet<>(universe, elements);
        lastValueCache = result;
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> ImmutableEnumSet<E> empty() {
        return (ImmutableEnumSet<E>) EMPTY;
    }

    public static <E extends Enum<E>> ImmutableEnumSet<E> allOf(Class<E> elementType) {
        return from(EnumSet.allOf(elementType));
    }

    /**
     * Creates an {@code ImmutableEnumSet} containing the given element.
     *
     * @param e1 the element.
     *
     * @return an {@code ImmutableEnumSet} containing {@code e1}.
     *
     * @see #from(EnumSet)
     */
    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E e1) {
        return from(EnumSet.of(e1));
    }

    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2) {
        return from(EnumSet.of(e1, e2));
    }

    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3) {
        return from(EnumSet.of(e1, e2, e3));
    }

    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3, E e4) {
        return from(EnumSet.of(e1, e2, e3, e4));
    }

    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3, E e4, E e5) {
        return from(EnumSet.of(e1, e2, e3, e4, e5));
    }

    @SafeVarargs
    public static <E extends Enum<E>> ImmutableEnumSet<E> of(E first, E... rest) {
        return from(EnumSet.of(first, rest));
    }

    /**
     * Creates an {@code ImmutableEnumSet} with the same contents as the given {@code EnumSet}.
     *
     * @param es an {@code EnumSet} backed by a {@code RegularEnumSet}.
     *
     * @return an {@code ImmutableEnumSet} similarly backed.
     */
    public static <E extends Enum<E>> ImmutableEnumSet<E> from(EnumSet<? extends E> es) {
        // An empty input returns EMPTY without looking up a universe; safeFrom would otherwise get
        // a null universe.
        if (es.isEmpty()) {
            return empty();
        }
        @SuppressWarnings("unchecked")
        ImmutableEnumSet<E> result = (ImmutableEnumSet<E>) FROM.apply(es);
        return result;
    }

    private static <E extends Enum<E>> Function<EnumSet<E>, ImmutableEnumSet<E>> createFrom() {
        try {
            return createUnsafeFrom();
        }
        catch (ReflectiveOperationException | SecurityException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeFrom;
        }
        catch (RuntimeException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeFrom;
        }
    }

    private static <E extends Enum<E>> Function<EnumSet<E>, ImmutableEnumSet<E>> createUnsafeFrom()
            throws ReflectiveOperationException, SecurityException {
        // "elements" is declared in the small-universe subclass, while "universe" is declared in
        // EnumSet itself.
        Class<?> clazz = EnumSet.noneOf(Dummy.class).getClass();
        long elementsFieldOffset = fieldOffset(clazz, "elements");
        long universeFieldOffset = fieldOffset(EnumSet.class, "universe");

        return es -> {
            // Only that exact class holds a single long mask; other EnumSet subclasses are
            // rejected.
            if (!clazz.equals(es.getClass())) {
                throw new IllegalArgumentException(es.getClass() + " is not a RegularEnumSet");
            }
            // Bit n set means the constant with ordinal n is present, e.g. ordinals 0 and 3 give
            // 0b1001 = 9.
            long elements = UnsafeAccess.UNSAFE.getLong(es, elementsFieldOffset);
            @SuppressWarnings("unchecked") // The types are compatible after erasure
            E[] universe = (E[]) UnsafeAccess.UNSAFE.getObject(es, universeFieldOffset);
            return fromCacheOrCreate(universe, elements);
        };
    }

    private static long fieldOffset(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return UnsafeAccess.UNSAFE.objectFieldOffset(field);
    }

    static <E extends Enum<E>> ImmutableEnumSet<E> safeFrom(Collection<? extends E> es) {
        // Callers must pass a non-empty collection, or universe stays null.
        E[] universe = null;
        long v = 0L;
        for (E e: es) {
            if (universe == null) {
                universe = universeOf(e);
            }
            // Shifts wrap at 64, which is why universeOf rejects larger enums.
            v |= mask(e);
        }
        return fromCacheOrCreate(universe, v);
    }

    private static <E extends Enum<E>> E[] universeOf(E e) {
        E[] universe = e.getDeclaringClass().getEnumConstants();
        // More than 64 constants cannot fit in a long mask.
        if (universe.length > Long.SIZE) {
            throw new IllegalArgumentException(e.getDeclaringClass() + " has too many elements");
        }
        return universe;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> BiPredicate<ImmutableEnumSet<E>, EnumSet<E>> createAddAllTo() {
        try {
            return createUnsafeAddAllTo();
        }
        catch (ReflectiveOperationException | SecurityException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeAddAllTo;
        }
        catch (RuntimeException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeAddAllTo;
        }

    }

    /**
     * Adds each element through the public API.
     */
    static <E extends Enum<E>> boolean safeAddAllTo(Collection<E> immutable, EnumSet<E> mutable) {
        return mutable.addAll(immutable);
    }

    private static <E extends Enum<E>> BiPredicate<ImmutableEnumSet<E>, EnumSet<E>> createUnsafeAddAllTo()
            throws ReflectiveOperationException, SecurityException {
        long elementsFieldOffset = fieldOffset(EnumSet.noneOf(Dummy.class).getClass(), "elements");
        return (immutable, mutable) -> {
            // Unsynchronised read-modify-write, so mutable must not be changed by another thread
            // meanwhile.
            long oldElements = UnsafeAccess.UNSAFE.getLong(mutable, elementsFieldOffset);
            long newElements = oldElements | immutable.elements;
            UnsafeAccess.UNSAFE.putLong(mutable, elementsFieldOffset, newElements);
            // True only if at least one new bit was set.
            return oldElements != newElements;
        };
    }

    private final E[] universe;

    /**
     * Bit n set means universe[n] is a member.
     */
    private final long elements;

    private ImmutableEnumSet(E[] universe, long elements) {
        this.universe = universe;
        this.elements = elements;
    }

    public long asLong() {
        return elements;
    }

    /**
     * Add the elements in this set to {@code mutable}, and return {@code true} if they weren't all there already. This
     * is only guaranteed to be compatible with a {@code mutable} that is based on the same original {@code Enum} type
     * as the elements in this set, or that has the exact same universe, or if the {@code mutable} set is larger than
     * {@code E}. If it is not, the {@code mutable} might have undetected elements beyond its universe.
     *
     * @param mutable a {@code RegularEnumSet}.
     *
     * @return {@code true} if some of the elements in this set weren't already present in {@code mutable}.
     */
    public boolean addAllTo(EnumSet<E> mutable) {
        return ADD_ALL_TO.test(this, mutable);
    }

    @Override
    public int size() {
        // Member count is the number of set bits, e.g. 0b1011 gives 3.
        return Long.bitCount(elements);
    }

    @Override
    public boolean isEmpty() {
        return elements == 0L;
    }

    @Override
    public boolean contains(Object o) {
        if (o instanceof Enum) {
            Enum<?> e = (Enum<?>) o;
            long m = mask(e);
            // The bit test alone would accept a constant of another enum with the same ordinal;
            // the universe lookup rejects it.
            return (elements & m) != 0 && universe[e.ordinal()].equals(o);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        if (!(c instanceof ImmutableEnumSet)) {
            return super.containsAll(c);
        }

        ImmutableEnumSet<?> es = (ImmutableEnumSet<?>) c;

        // Compares masks only, so both sets are taken to share an enum type. Example: this 0b0110,
        // es 0b0100 gives 0b0100 & ~0b0110 = 0, so true.
        return (es.elements & ~this.elements) == 0L;
    }

    private static long mask(Enum<?> e) {
        return 1L << e.ordinal();
    }

    @Override
    public Iterator<E> iterator() {
        return new EnumSetIterator<E>(universe, elements);
    }

    private static final class EnumSetIterator<E extends Enum<E>> implements Iterator<E> {
        private long unseen;
        private final E[] enumConstants;

        EnumSetIterator(E[] enumConstants, long l) {
            this.enumConstants = enumConstants;
            unseen = l;
        }

        @Override
        public boolean hasNext() {
            return unseen != 0;
        }

        @Override
        public E next() {
            if (unseen == 0) {
                throw new NoSuchElementException();
            }
            // Pick the lowest remaining bit
            long next = (unseen & -unseen);
            // Elements come out in ordinal order, e.g. 0b1100 yields ordinal 2 and leaves 0b1000.
            unseen -= next;
            return enumConstants[Long.numberOfTrailingZeros(next)];
        }
    }

    public ImmutableEnumSet<E> with(E e) {
        // EMPTY's universe is zero-length and not of E, so an empty set goes through of(e) to get
        // the real universe.
        if (elements == 0L) {
            return of(e);
        }
        final long l = elements | mask(e);
        if (l == elements) {
            return this;
        }
        else {
            return fromCacheOrCreate(universe, l);
        }
    }

    public ImmutableEnumSet<E> without(E e) {
        final long l = elements & ~mask(e);
        if (l == elements) {
            return this;
        }
        else if (l == 0L) {
            return empty();
        }
        else {
            return fromCacheOrCreate(universe, l);
        }
    }

    public ImmutableEnumSet<E> withAll(ImmutableEnumSet<E> es) {
        final long l = elements | es.elements;
        // Returns an existing operand when it already equals the union, which also covers either
        // side being empty.
        if (l == elements) {
            return this;
        }
        else if (l == es.elements) {
            return es;
        }
        else {
            return fromCacheOrCreate(universe, l);
        }
    }

    /**
     * @return the elements present both in this set and in {@code es}.
     */
    public ImmutableEnumSet<E> intersection(ImmutableEnumSet<E> es) {
        final long l = elements & es.elements;
        if (l == elements) {
            return this;
        }
        else if (l == es.elements) {
            return es;
        }
        else if (l == 0L) {
            return empty();
        }
        else {
            return fromCacheOrCreate(universe, l);
        }
    }

    @Override
    public int hashCode() {
        // Hash is the sum of element hash codes, as the Set contract requires.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ImmutableEnumSet)) {
            // Non-ImmutableEnumSet sets are compared element by element.
            return super.equals(o);
        }
        final ImmutableEnumSet<?> other = (ImmutableEnumSet<?>) o;
        return other.elements == elements;
    }
}
