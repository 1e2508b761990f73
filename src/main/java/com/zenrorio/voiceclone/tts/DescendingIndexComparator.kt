package com.zenrorio.voiceclone.tts

import kotlin.comparisons.compareValues

/** Orders indices by descending value in [values]. */
internal class DescendingIndexComparator<T>(private val values: DoubleArray) : Comparator<T> {
    /**
     * Arguments are swapped for descending order. Elements must be Int at runtime or the cast
     * throws; NaN counts as largest and sorts first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(values[b as Int], values[a as Int])
}
