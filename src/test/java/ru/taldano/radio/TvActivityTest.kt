/*
 * Runs TvActivity end to end under Robolectric against the in-process station server and the
 * catalogue from the app's assets, and checks what the screen shows after clicks and key presses.
 * Streams and ICY titles come over real sockets from server threads. For that reason waitFor
 * alternates short looper runs with real sleeps until a condition holds or 20 s pass, while idle()
 * only runs what is due within 10 ms. Values stored before launch() are what the activity starts
 * from, and they carry over between launches within a test.
 */
package ru.taldano.radio

import android.media.audiofx.Visualizer
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.util.ReflectionHelpers
import ru.taldano.radio.stubs.StationServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** One test a job of the TV screen, through TvActivity with the shipped catalogue. */
@RunWith(RobolectricTestRunner::class)
class TvActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Store on each access, built on the same application as the activity.
     */
    private val store get() = Store(app)
    private lateinit var controller: ActivityController<TvActivity>
    private val activity get() = controller.get()

    @Before
    fun startStations() {
        StationServer.start()
        // GlowBackground's frame ticker would keep Robolectric's looper busy for ever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After
    fun close() {
        // The isInitialized guard lets a test that failed before launch() still finish teardown.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        idle()
    }

    /**
     * Advances the paused main looper's clock by 10 ms and runs the tasks due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 20 s in nanoseconds. When it passes, check throws an IllegalStateException naming the
        // awaited condition.
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            idle()
            // The real sleep gives the server and player threads time between looper runs.
            Thread.sleep(10)
        }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    /**
     * Calls onKeyDown directly, without window focus or dispatch, and returns whether the activity
     * handled the key.
     */
    private fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle() }
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun playing() = text(R.id.tv_state) == str(R.string.tv_state_playing)
    private fun list() = activity.findViewById<RecyclerView>(R.id.tv_list)
    private fun row(i: Int): View {
        // Scrolling first makes the RecyclerView bind a holder for position i; an off-screen row
        // has none, and the !! would throw.
        list().scrollToPosition(i)
        idle()
        return list().findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun rowName(i: Int) = row(i).findViewById<TextView>(R.id.tv_item_name).text.toString()
    /**
     * Chips are split over two rows, so both rows are searched by label text; an unknown label
     * fails the test.
     */
    private fun chip(label: String): View {
        for (row in listOf(R.id.tv_chips_row1, R.id.tv_chips_row2)) {
            val chips = activity.findViewById<LinearLayout>(row)
            for (i in 0 until chips.childCount) {
                if ((chips.getChildAt(i) as TextView).text == label) return chips.getChildAt(i)
            }
        }
        error("no chip $label")
    }

    @Test
    fun launchShowsLiveStationsChipsAndResumesTheLastStation() {
        // Set before launch so the activity resumes this station on start.
        store.setLastStationId("rock-wave")
        launch()
        assertEquals(str(R.string.stations_count, 10), text(R.id.tv_count))
        // 11 chips in all, 6 on the first row and 5 on the second.
        assertEquals(6, activity.findViewById<LinearLayout>(R.id.tv_chips_row1).childCount)
        assertEquals(5, activity.findViewById<LinearLayout>(R.id.tv_chips_row2).childCount)
        assertTrue(chip("Все").isSelected)
        assertEquals("Rock Wave", text(R.id.tv_station))
        waitFor("playing") { playing() }
    }

    @Test
    fun chipsFilterAndFavouritesComeFirst() {
        store.toggleFavorite("pop-hits")
        store.toggleFavorite("old-gold")
        launch()
        // Favourites are listed first, so Pop Hits takes row 0 of the All list.
        assertEquals("Pop Hits", rowName(0))
        chip("Рок").performClick(); idle()
        assertTrue(chip("Рок").isSelected)
        assertEquals(str(R.string.stations_count, 1), text(R.id.tv_count))
        assertEquals("Rock Wave", rowName(0))
        // The dead favourite never shows.
        chip("Избранное").performClick(); idle()
        assertEquals(str(R.string.stations_count, 1), text(R.id.tv_count))
        assertEquals("Pop Hits", rowName(0))
    }

    @Test
    fun choosingAStationPlaysItsStream() {
        launch()
        // Row 1 of the All list is Rock Wave. Its meta line joins genre and bitrate; once playing,
        // its row adds the "в эфире" prefix and the live marker, which row 0 lacks.
        row(1).performClick()
        assertEquals("Rock Wave", text(R.id.tv_station))
        assertEquals("Rock, Alternative · 192 кбит/с", text(R.id.tv_meta))
        waitFor("playing") { playing() }
        val playingRow = row(1)
        assertEquals("в эфире · Rock, Alternative · 192 кбит/с", playingRow.findViewById<TextView>(R.id.tv_item_meta).text)
        assertEquals(View.VISIBLE, playingRow.findViewById<View>(R.id.tv_item_live).visibility)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.tv_item_live).visibility)
    }

    @Test
    fun playPauseStartsTheFirstStationThenPausesAndResumes() {
        launch()
        // Play with nothing chosen starts the first station of the list.
        click(R.id.tv_play)
        assertEquals("Neon Dance FM", text(R.id.tv_station))
        waitFor("playing") { playing() }
        assertEquals("❚❚", text(R.id.tv_play))
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("▶", text(R.id.tv_play))
        // A pause while the buffer refills reads as buffering until it is full again.
        waitFor("paused") { text(R.id.tv_state) == str(R.string.tv_state_paused) }
        // HEADSETHOOK toggles like PLAY_PAUSE and resumes playback.
        key(KeyEvent.KEYCODE_HEADSETHOOK)
        waitFor("playing again") { playing() }
    }

    @Test
    fun nextAndPreviousWrapAtBothEnds() {
        launch()
        click(R.id.tv_play)
        // Previous from the first station wraps to the last, Волна, and CHANNEL_UP acts as next
        // and wraps back to the first.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Волна", text(R.id.tv_station))
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Neon Dance FM", text(R.id.tv_station))
        click(R.id.tv_next)
        assertEquals("Rock Wave", text(R.id.tv_station))
        // CHANNEL_DOWN then prev steps back twice from Rock Wave: to Neon Dance FM, then round to
        // the last.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        click(R.id.tv_prev)
        assertEquals("Волна", text(R.id.tv_station))
    }

    @Test
    fun aFailedStreamSkipsToTheNextStation() {
        launch()
        // Row 4 is Lost Signal, whose stream fails. The activity moves on to the following row,
        // Радио Новости, and shows a toast.
        row(4).performClick()
        assertEquals("Lost Signal", text(R.id.tv_station))
        waitFor("the next station") { text(R.id.tv_station) == "Радио Новости" }
        assertTrue(ShadowToast.showedToast(str(R.string.tv_next_station)))
        waitFor("playing") { playing() }
    }

    @Test
    fun afterTwoSkipsInARowAnErrorShows() {
        store.toggleFavorite("lost-signal")
        launch()
        // With only Lost Signal under Favourites the list holds one failing station, so the skips
        // keep landing on it. Three toasts are expected in all, one of them the play error.
        chip("Избранное").performClick(); idle()
        click(R.id.tv_play)
        waitFor("the error") { ShadowToast.showedToast(str(R.string.error_play)) }
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun favouriteIsToggledAndKeptAcrossLaunches() {
        launch()
        // Row 2 is Chill Lounge. Once it is favourited it moves to row 0 and shows the filled
        // heart.
        row(2).performClick()
        click(R.id.tv_favorite)
        assertEquals("Chill Lounge", rowName(0))
        assertEquals("♥", row(0).findViewById<TextView>(R.id.tv_item_star).text)
        // A full teardown and a fresh launch show that the favourite comes from stored
        // preferences.
        controller.pause().stop().destroy()
        launch()
        chip("Избранное").performClick(); idle()
        assertEquals(str(R.string.stations_count, 1), text(R.id.tv_count))
        assertEquals("Chill Lounge", rowName(0))
        // The favourite button now removes Chill Lounge, so the Favourites list drops to zero.
        click(R.id.tv_favorite)
        assertEquals(str(R.string.stations_count, 0), text(R.id.tv_count))
    }

    @Test
    fun theIcyTitleShowsAndGoesToTheHistory() {
        launch()
        // Row 3 is Retro 80. The track line starts as the unknown text until an ICY title with " -
        // " arrives, and that title becomes the newest history entry under the station's name.
        row(3).performClick()
        assertEquals(str(R.string.track_unknown), text(R.id.tv_track))
        waitFor("a title") { text(R.id.tv_track).contains(" - ") }
        val first = store.history().first()
        assertEquals("Retro 80", first.station)
        assertEquals(text(R.id.tv_track), first.title)
    }

    @Test
    fun saveTrackWaitsForATitleAndSavesItOnce() {
        launch()
        // No looper run between the clicks, so no title can have come in yet.
        activity.findViewById<View>(R.id.tv_play).performClick()
        // Saving before any title has arrived gives the waiting toast and saves nothing.
        click(R.id.tv_save)
        assertEquals(str(R.string.track_waiting), ShadowToast.getTextOfLatestToast())
        waitFor("a title") { text(R.id.tv_track).contains(" - ") }
        // Both clicks before the looper runs again, so no new title comes in between.
        val save = activity.findViewById<View>(R.id.tv_save)
        save.performClick()
        assertEquals(str(R.string.track_saved), ShadowToast.getTextOfLatestToast())
        save.performClick()
        assertEquals(str(R.string.track_saved_already), ShadowToast.getTextOfLatestToast())
        // Two saves of one title keep a single track, and the button's count shows it.
        assertEquals(str(R.string.tracks_button, 1), text(R.id.tv_saved))
    }

    @Test
    fun savedTracksOverlayListsPlaysClearsAndCloses() {
        launch()
        click(R.id.tv_saved)
        val overlay = activity.findViewById<View>(R.id.tv_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_saved_empty).visibility)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, overlay.visibility)

        // Tracks are listed newest first, so Rock Wave's track is row 0; Nowhere FM's row is
        // expected to give the play error.
        store.addSavedTrack("Nowhere FM", "Ghost - Echo")
        store.addSavedTrack("Rock Wave", "The Fuses - Loud Town")
        click(R.id.tv_saved)
        val saved = activity.findViewById<RecyclerView>(R.id.tv_saved_list)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_saved_empty).visibility)
        assertEquals("The Fuses - Loud Town", saved.getChildAt(0).findViewById<TextView>(R.id.tv_track_title).text)
        saved.getChildAt(1).performClick()
        assertEquals(str(R.string.error_play), ShadowToast.getTextOfLatestToast())
        // Choosing a saved track closes the overlay and plays that track's station.
        saved.getChildAt(0).performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("Rock Wave", text(R.id.tv_station))

        click(R.id.tv_saved)
        // Clearing shows the empty text again and sets the button's count to 0.
        click(R.id.tv_saved_clear)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_saved_empty).visibility)
        assertEquals(str(R.string.tracks_button, 0), text(R.id.tv_saved))
        click(R.id.tv_saved_close)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun backAndMediaStopStopPlayback() {
        launch()
        click(R.id.tv_play)
        waitFor("playing") { playing() }
        // BACK returns true: it stops playback rather than going unhandled. The now-playing area
        // returns to idle and row 0 loses its live marker.
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertEquals(str(R.string.not_playing), text(R.id.tv_station))
        assertEquals("", text(R.id.tv_meta))
        assertEquals(str(R.string.tv_state_idle), text(R.id.tv_state))
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.tv_item_live).visibility)
        click(R.id.tv_play)
        assertEquals("Neon Dance FM", text(R.id.tv_station))
        // MEDIA_STOP stops playback the same way.
        key(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(str(R.string.not_playing), text(R.id.tv_station))
    }

    @Test
    fun audioFeedsThePulseAndTheAnalyserFeedsBarsAndGlow() {
        // Reset first, since AudioPulse's counts carry over from earlier tests in the same
        // process.
        AudioPulse.reset()
        launch()
        click(R.id.tv_play)
        // Audio decoded from the server's stream reaches AudioPulse, and its kick drum then brings
        // beats.
        waitFor("decoded audio") { AudioPulse.isLive() && AudioPulse.energy > 0f }
        waitFor("a beat") { AudioPulse.beats > 0 }
        // The analyser and its Visualizer are private and reached by reflection. The shadow then
        // fills every FFT byte with 90 when a capture is triggered.
        val analyzer = ReflectionHelpers.getField<BeatAnalyzer>(activity, "analyzer")
        val visualizer = ReflectionHelpers.getField<Visualizer>(analyzer, "visualizer")
        shadowOf(visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int { fft.fill(90); return 0 }
        })
        shadowOf(visualizer).triggerDataCapture()
        val eq = ReflectionHelpers.getField<FloatArray>(activity.findViewById<EqView>(R.id.tv_eq), "levels")
        val glow = ReflectionHelpers.getField<FloatArray>(activity.findViewById<GlowBackground>(R.id.tv_glow_bg), "levels")
        assertEquals(24, eq.size)
        // Every band comes out above 0.5, and the glow holds the same values as the bars.
        assertTrue(eq.all { it > 0.5f })
        assertTrue(glow.contentEquals(eq))
        waitFor("the glow on") { activity.findViewById<GlowBackground>(R.id.tv_glow_bg).active }
    }

    @Test
    fun clockShowsTheTimeWhileTheScreenIsShown() {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Formatted both before and after launch, so a minute that turns during launch still
        // matches.
        val before = format.format(Date())
        launch()
        val clock = activity.findViewById<TextView>(R.id.tv_clock)
        assertTrue(clock.text.toString() in setOf(before, format.format(Date())))
        // Blanking the clock and running 20 s of looper time shows that a repeating update fills
        // it again.
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertNotEquals("", clock.text)
        // Once paused and stopped the updates no longer run, so the blank stays.
        controller.pause().stop()
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("", clock.text)
        // Brought back to resumed so the teardown's pause, stop and destroy start from a resumed
        // activity.
        controller.restart().resume()
    }
}
