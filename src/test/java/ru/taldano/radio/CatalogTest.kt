/*
 * Checks Catalog.load by giving it a mocked Context whose AssetManager serves the test's JSON as
 * catalog.json, so parsing runs without real assets.
 */
package ru.taldano.radio

import android.content.Context
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

class CatalogTest {
    private fun load(json: String): List<Station> {
        val assets = mock(AssetManager::class.java)
        `when`(assets.open("catalog.json")).thenReturn(json.byteInputStream())
        val context = mock(Context::class.java)
        `when`(context.assets).thenReturn(assets)
        return Catalog.load(context)
    }

    @Test
    fun skipsNonObjectsAndBlankUrlsAndFillsDefaults() {
        val stations = load(
            """{"stations": [1, "x", {"name": "No url"}, {"stream_url": " "}, {"stream_url": "http://h/s"},
               {"id": "d", "name": "D", "stream_url": "http://h/d", "genre": "Rock", "bitrate": 128,
                "health": {"state": "dead"}}]}"""
        )
        // Of the six entries only the two objects with a non-blank stream_url survive. The bare
        // one takes its URL as id and name, an empty genre, bitrate 0 and state unknown; the last
        // takes its state from health.state.
        assertEquals(
            listOf(
                Station("http://h/s", "http://h/s", "http://h/s", "", 0, "unknown"),
                Station("d", "D", "http://h/d", "Rock", 128, "dead"),
            ),
            stations,
        )
        assertEquals(listOf(false, true), stations.map { it.isDead })
    }

    @Test
    fun noStationsArrayGivesNoStations() {
        // An object with no stations key loads as an empty list.
        assertTrue(load("{}").isEmpty())
    }
}
