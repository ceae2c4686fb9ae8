/*
 * Base of an immutable hash set. construct removes duplicates from an array using a linear-probing
 * table sized by chooseTableSize. It returns the shared empty set, a singleton, or a
 * RegularImmutableSet that holds the compacted elements, the table, the mask and the summed hash.
 * copyOf reuses an existing immutable set where it can, and equals compares the hashes of two
 * regular sets as a quick rejection before the full comparison.
 */
package collections;

import com.google.errorprone.annotations.concurrent.LazyInit;
import com.google.j2objc.annotations.RetainedWith;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public abstract class ImmutableSet<E> extends ImmutableCollection<E> implements Set<E> {
    @LazyInit
    @RetainedWith
    public transient ImmutableList<E> asListCache;

    // Smallest power-of-two table size that keeps the load factor below 0.7.
    public static int chooseTableSize(int setSize) {
        int tableSize = Math.max(setSize, 2);
        // For example, with setSize 6, highestOneBit(5) << 1 is 8, but 8 * 0.7 = 5.6 < 6, so the
        // loop doubles to 16. A setSize of 5 stays at 8.
        if (tableSize < 751619276) {
            int tableSize2 = Integer.highestOneBit(tableSize - 1) << 1;
            while (true) {
                double d = (double) tableSize2;
                if (d * 0.7 < ((double) tableSize)) {
                    tableSize2 <<= 1;
                } else {
                    return tableSize2;
                }
            }
        } else {
            // Near the int limit the table is capped at 2^30, and sizes of 2^30 or more are
            // rejected.
            if (tableSize >= 1073741824) {
                throw new IllegalArgumentException("collection too large");
            }
            return 1073741824;
        }
    }

    // Removes duplicates in place using an open-addressing hash table.
    public static <E> ImmutableSet<E> construct(int n, Object... elements) {
        boolean uniquified;
        if (n == 0) {
            return (ImmutableSet<E>) RegularImmutableSet.EMPTY;
        }
        if (n == 1) {
            Object o = elements[0];
            // A null single element fails here with NullPointerException.
            Objects.requireNonNull(o);
            return new SingletonImmutableSet(o);
        }
        int tableSize = chooseTableSize(n);
        Object[] table = new Object[tableSize];
        int mask = tableSize - 1;
        int hashCode = 0;
        int uniques = 0;
        for (int i = 0; i < n; i++) {
            Object element = elements[i];
            if (element == null) {
                throw new NullPointerException("at index " + i);
            }
            int hash = element.hashCode();
            // Multiply-rotate-multiply scrambling spreads hash codes that differ only in high bits
            // across the masked slots.
            int j = 0x1b873593 * Integer.rotateLeft(hash * 0xcc9e2d51, 15);
            while (true) {
                int index = j & mask;
                Object value = table[index];
                if (value == null) {
                    // Unique elements are compacted to the front of the caller's array as they are
                    // found. Duplicates are skipped, and the table holds each element once.
                    elements[uniques] = element;
                    table[index] = element;
                    // The set's hash is the sum of its elements' hashCode values, as Set.hashCode
                    // requires.
                    hashCode += hash;
                    uniques++;
                    break;
                } else {
                    if (value.equals(element)) {
                        break;
                    }
                    j++;
                }
            }
        }
        Arrays.fill(elements, uniques, n, (Object) null);
        if (uniques == 1) {
            Object o = elements[0];
            Objects.requireNonNull(o);
            return new SingletonImmutableSet(o);
        } else if (chooseTableSize(uniques) < tableSize / 2) {
            return construct(uniques, elements);
        } else {
            int length = elements.length;
            // The array is trimmed only when fewer than three quarters of its length is used.
            if (uniques < (length >> 1) + (length >> 2)) {
                uniquified = true;
            } else {
                uniquified = false;
            }
            if (uniquified) {
                elements = Arrays.copyOf(elements, uniques);
            }
            return new RegularImmutableSet(elements, hashCode, table, mask, uniques);
        }
    }

    public static ImmutableSet copyOf(Set elements) {
        // An immutable set is returned as is unless it is sorted or a partial view.
        if ((elements instanceof ImmutableSet) && !(elements instanceof SortedSet)) {
            ImmutableSet set = (ImmutableSet) elements;
            if (!set.isPartialView()) {
                return set;
            }
        }
        Object[] array = elements.toArray();
        return construct(array.length, array);
    }

    @Override
    public ImmutableList<E> asList() {
        ImmutableList<E> result = this.asListCache;
        if (result != null) {
            return result;
        }
        ImmutableList<E> result2 = createAsList();
        this.asListCache = result2;
        return result2;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        boolean equal = object instanceof ImmutableSet;
        if (equal && (this instanceof RegularImmutableSet)) {
            ImmutableSet<?> that = (ImmutableSet) object;
            // Two regular sets with different hashes cannot be equal, so the element comparison is
            // skipped.
            if ((that instanceof RegularImmutableSet) && hashCode() != object.hashCode()) {
                return false;
            }
        }
        return Sets.equalsImpl(this, object);
    }

    @Override
    public int hashCode() {
        return Sets.hashCodeImpl(this);
    }

    public ImmutableList<E> createAsList() {
        Object[] array = toArray();
        // Builds the list from the elements returned by toArray.
        return ImmutableList.asImmutableList(array.length, array);
    }

    @Override
    public Iterator iterator() {
        return elementIterator();
    }
}
