/*
 * Checks Genres' chip lookup and filtering on two stations whose genres differ in case from the
 * chip keywords.
 */
package ru.taldano.radio

import org.junit.Assert.assertEquals
import org.junit.Test

class GenresTest {
    private val rock = Station("r", "Rock Wave", "http://h/r", "Classic ROCK", 0, "ok")
    private val pop = Station("p", "Pop Hits", "http://h/p", "Pop", 0, "ok")

    @Test
    fun atClampsOutOfRangeIndices() {
        assertEquals(Genres.categories.first(), Genres.at(-1))
        assertEquals(Genres.categories.last(), Genres.at(99))
    }

    @Test
    fun pickTakesAllFavouritesByIdOrKeywordsIgnoringCase() {
        val stations = listOf(rock, pop)
        // Chip 0 is All, so every station passes whatever the favourites are. The favourites chip
        // picks by id only, and the Рок chip matches "Classic ROCK" regardless of case.
        assertEquals(stations, Genres.pick(Genres.at(0), stations, setOf("x")))
        assertEquals(listOf(pop), Genres.pick(Genres.at(Genres.favoritesIndex), stations, setOf("p")))
        assertEquals(listOf(rock), Genres.pick(Genres.categories.first { it.label == "Рок" }, stations, setOf("p")))
    }
}
