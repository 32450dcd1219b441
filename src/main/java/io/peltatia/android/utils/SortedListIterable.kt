package io.peltatia.android.utils

import androidx.recyclerview.widget.SortedList

/**
 * Lets a SortedList be used in for loops; each iterator() call builds a new SortedListIterator.
 */
internal class SortedListIterable<T> constructor(private val list: SortedList<T>) : Iterable<T> {
    override fun iterator(): Iterator<T> {
        return SortedListIterator(list)
    }
}
