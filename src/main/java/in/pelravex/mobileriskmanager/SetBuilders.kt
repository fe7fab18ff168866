/*
 * Helpers that create sets as HashSetBuilder instances typed as Set, turn them into finished sets
 * through build, and wrap one element.
 */
package `in`.pelravex.mobileriskmanager

import java.util.Collections

internal fun <E> build(builder: Set<E>): Set<E> {
    return (builder as HashSetBuilder<E>).build()
}

internal inline fun <E> newMutableSet(): Set<E> {
    return HashSetBuilder()
}

internal inline fun <E> newMutableSet(capacity: Int): Set<E> {
    return HashSetBuilder(capacity)
}

internal fun <T> setOf(element: T): Set<T> = Collections.singleton(element)
