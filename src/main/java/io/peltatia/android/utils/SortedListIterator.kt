package io.peltatia.android.utils

import androidx.recyclerview.widget.SortedList

/**
 * Walks a SortedList by index, in its sorted order.
 */
internal class SortedListIterator<T> constructor(private val list: SortedList<T>) : Iterator<T> {
    private var index = 0

    override fun hasNext(): Boolean = index < list.size()

    override fun next(): T = list.get(index++)
}
