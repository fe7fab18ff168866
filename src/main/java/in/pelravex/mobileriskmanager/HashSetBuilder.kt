package `in`.pelravex.mobileriskmanager

import java.util.Collections

/** A mutable set whose build() gives its read-only view. */
internal class HashSetBuilder<E>(initialCapacity: Int = 16) : HashSet<E>(initialCapacity) {

    fun build(): Set<E> = Collections.unmodifiableSet(this)
}
