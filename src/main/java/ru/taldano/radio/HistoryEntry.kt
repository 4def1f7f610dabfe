/*
 * An immutable record of a station string, a title and a Long at, compared by value.
 */
package ru.taldano.radio

data class HistoryEntry(val station: String, val title: String, val at: Long)
