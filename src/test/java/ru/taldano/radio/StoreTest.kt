/*
 * Drives Store against Robolectric's SharedPreferences file "taldano", and reads and writes its
 * raw keys favorites, history and saved_tracks directly to check how stored text is parsed.
 */
package ru.taldano.radio

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = Store(context)
    private val prefs = context.getSharedPreferences("taldano", Context.MODE_PRIVATE)

    @Test
    fun favouritesToggleAndAreKeptAsCommaSeparatedIds() {
        // toggleFavorite returns true when it adds an id and false when it removes one.
        assertTrue(store.toggleFavorite("a"))
        assertTrue(store.toggleFavorite("b"))
        assertFalse(store.toggleFavorite("a"))
        assertEquals(setOf("b"), store.favorites())
        // Text written by hand is split on commas, and the empty piece between the two commas is
        // dropped.
        prefs.edit().putString("favorites", "x,,y").commit()
        assertEquals(setOf("x", "y"), store.favorites())
    }

    @Test
    fun savedTracksRefuseBlankAndRepeatsAndKeepThe200Newest() {
        assertFalse(store.addSavedTrack("S", " "))
        assertTrue(store.addSavedTrack(null, "T"))
        // A null station and an empty station count as the same, so this is refused as a repeat of
        // the (null, "T") entry. ("S", "T") differs by station and is kept.
        assertFalse(store.addSavedTrack("", "T"))
        assertTrue(store.addSavedTrack("S", "T"))
        // Two entries plus 199 more make 201, so the oldest, (null, "T"), falls off. The list runs
        // newest first, ending at ("S", "T").
        for (i in 1..199) store.addSavedTrack("S", "t$i")
        val saved = store.savedTracks()
        assertEquals(200, saved.size)
        assertEquals("t199", saved.first().title)
        assertEquals(HistoryEntry("S", "T", saved.last().at), saved.last())
    }

    @Test
    fun historyNeedsAStationSkipsARepeatOfTheFirstAndKeeps50() {
        // Entries with no station or a blank title are not recorded.
        store.addHistory(null, "x")
        store.addHistory("S", " ")
        assertTrue(store.history().isEmpty())
        store.addHistory("S", "a")
        // Only a repeat of the newest entry is skipped: a, a, b, a is stored as a, b, a, newest
        // first.
        store.addHistory("S", "a")
        store.addHistory("S", "b")
        store.addHistory("S", "a")
        assertEquals(listOf("a", "b", "a"), store.history().map { it.title })
        // 3 plus 60 entries are cut to 50, with t60 newest.
        for (i in 1..60) store.addHistory("S", "t$i")
        assertEquals(50, store.history().size)
        assertEquals("t60", store.history().first().title)
    }

    @Test
    fun unreadableJsonReadsAsEmpty() {
        // Malformed JSON under either key reads as an empty list.
        prefs.edit().putString("history", "{oops").putString("saved_tracks", "not json").commit()
        assertTrue(store.history().isEmpty())
        assertTrue(store.savedTracks().isEmpty())
    }
}
