/*
 * Android TV radio screen that turns the station catalog into a D-pad-navigable list and plays the
 * chosen stream with ExoPlayer. The stored favorites and the catalog loaded in onCreate go through
 * filteredStations and renderList into the station adapter. A chip click, list click, remote key
 * or auto-advance ends in playStation, which swaps the media item, persists the station id and
 * attaches the beat analyzer. Player callbacks refresh the controls, turn ICY titles into
 * currentTitle and history, and on errors step to the next station. The fields current,
 * currentTitle, failStreak, favorites and categoryIndex hold state that all these paths read and
 * update.
 */
package ru.taldano.radio

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Android TV UI.
 *
 * Everything is driven by a D-pad — remote focus moves across the genre chips,
 * the station list and the playback controls.
 */
class TvActivity : AppCompatActivity() {

    /**
     * The store supplies favorites, play history, saved tracks and the last station id, as used
     * below.
     */
    private lateinit var store: Store
    private lateinit var player: ExoPlayer
    private lateinit var analyzer: BeatAnalyzer

    private lateinit var listView: RecyclerView
    private lateinit var chipsRow1: LinearLayout
    private lateinit var chipsRow2: LinearLayout
    private lateinit var clockView: TextView
    private lateinit var countView: TextView

    private lateinit var stationView: TextView
    private lateinit var trackView: TextView
    private lateinit var stateView: TextView
    private lateinit var metaView: TextView
    private lateinit var eqView: EqView
    private lateinit var glowBackground: GlowBackground
    private lateinit var playButton: TextView
    private lateinit var savedButton: TextView

    private lateinit var overlay: View
    private lateinit var savedList: RecyclerView
    private lateinit var savedEmpty: TextView

    private lateinit var stationAdapter: TvStationAdapter
    private lateinit var trackAdapter: TvTrackAdapter

    /**
     * chips holds one view per category in the same order, because createChip appends them in
     * index order, so chips[i] matches categoryIndex i.
     */
    private val categories = Genres.categories
    private val chips = mutableListOf<TextView>()
    private var categoryIndex = 0

    /**
     * The full catalog is loaded once; every list render filters it again rather than caching a
     * filtered copy.
     */
    private var all: List<Station> = emptyList()
    private var favorites: Set<String> = LinkedHashSet()
    /**
     * A null current means nothing is loaded; updateState, BACK handling and step all branch on
     * it.
     */
    private var current: Station? = null
    /**
     * Set only when analyzer.attach reports success, so a failed attach is retried on the next
     * ensureAnalyzer call.
     */
    private var analyzerAttached = false
    /**
     * Holds the latest non-blank ICY title and is cleared on every station change, so saveTrack
     * never saves a title from the previous stream.
     */
    private var currentTitle: String? = null
    /**
     * Counts consecutive stream errors; only a transition into playing resets it, and manually
     * choosing a station does not.
     */
    private var failStreak = 0

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 20 seconds, so the minute shown can lag by up to 20 seconds; onStart
     * starts it and onStop removes it.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            clockView.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            clockHandler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv)

        // Favorites must be read before the adapters are built, because the station adapter
        // receives the set at construction.
        store = Store(this)
        favorites = store.favorites()
        all = Catalog.load(this)

        listView = findViewById(R.id.tv_list)
        chipsRow1 = findViewById(R.id.tv_chips_row1)
        chipsRow2 = findViewById(R.id.tv_chips_row2)
        clockView = findViewById(R.id.tv_clock)
        countView = findViewById(R.id.tv_count)
        stationView = findViewById(R.id.tv_station)
        trackView = findViewById(R.id.tv_track)
        stateView = findViewById(R.id.tv_state)
        metaView = findViewById(R.id.tv_meta)
        eqView = findViewById(R.id.tv_eq)
        glowBackground = findViewById(R.id.tv_glow_bg)
        playButton = findViewById(R.id.tv_play)
        savedButton = findViewById(R.id.tv_saved)
        overlay = findViewById(R.id.tv_overlay)
        savedList = findViewById(R.id.tv_saved_list)
        savedEmpty = findViewById(R.id.tv_saved_empty)

        // Adapters.
        stationAdapter = TvStationAdapter(emptyList(), favorites) { playStation(it) }
        // The station adapter starts empty and is filled by renderList at the end of onCreate.
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = stationAdapter

        // Clicks on a saved track start its station, not the track itself; see playSavedStation.
        trackAdapter = TvTrackAdapter(emptyList()) { playSavedStation(it) }
        savedList.layoutManager = LinearLayoutManager(this)
        savedList.adapter = trackAdapter

        // Runs after listView is assigned, because buildChips sets the list's upward focus target.
        buildChips()

        // Player + analyser.
        player = ExoPlayer.Builder(this, AudioTapRenderersFactory(this)).build()
        // The second argument enables ExoPlayer's own audio-focus handling, so other audio apps
        // can pause or duck this stream.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true
        )
        // Callbacks arrive later on the main thread, so analyzer, which is assigned below, already
        // exists when ensureAnalyzer runs from here.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { updateState() }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    // Resetting here makes MAX_AUTO_ADVANCE limit only failures that occur back to
                    // back without any successful playback between them.
                    failStreak = 0
                    ensureAnalyzer()
                }
                updateState()
            }
            override fun onPlayerError(error: PlaybackException) {
                onStreamFailed()
            }
            override fun onMetadata(metadata: Metadata) {
                // Only IcyInfo entries count. A null title is skipped by continue and a blank one
                // is ignored, and each accepted title is displayed and also recorded in history
                // under the current station's name.
                for (i in 0 until metadata.length()) {
                    val entry = metadata[i]
                    if (entry is IcyInfo) {
                        val title = entry.title ?: continue
                        if (title.isNotBlank()) {
                            currentTitle = title
                            trackView.text = title
                            store.addHistory(current?.name, title)
                        }
                    }
                }
            }
        })

        // Each band-level update from the analyzer feeds both the equalizer view and the glowing
        // background.
        analyzer = BeatAnalyzer { bands ->
            eqView.pushLevels(bands)
            glowBackground.pushLevels(bands)
        }

        // Controls.
        playButton.setOnClickListener { togglePlayback() }
        // Every control is a focusable TextView, so the D-pad centre button triggers these click
        // listeners.
        findViewById<TextView>(R.id.tv_favorite).setOnClickListener { toggleFavorite() }
        findViewById<TextView>(R.id.tv_prev).setOnClickListener { step(-1) }
        findViewById<TextView>(R.id.tv_next).setOnClickListener { step(1) }
        findViewById<TextView>(R.id.tv_save).setOnClickListener { saveTrack() }
        savedButton.setOnClickListener { showSaved() }
        findViewById<TextView>(R.id.tv_saved_clear).setOnClickListener { clearSaved() }
        findViewById<TextView>(R.id.tv_saved_close).setOnClickListener { hideSaved() }

        // Renders the first category and the idle state before any station starts, then gives
        // focus to the list.
        renderList()
        trackView.text = ""
        updateState()
        listView.requestFocus()

        // Resumes the last station by id from the full catalog, not the filtered list, so it can
        // start a station outside the selected category; an id no longer in the catalog starts
        // nothing.
        store.lastStationId()?.let { id ->
            all.firstOrNull { it.id == id }?.let { playStation(it) }
        }
    }

    // --- Categories -------------------------------------------------------

    private fun buildChips() {
        // Clearing both rows and the chips list keeps a rebuild from adding duplicate chips.
        chipsRow1.removeAllViews()
        chipsRow2.removeAllViews()
        chips.clear()
        // Split the categories across two rows.
        val half = (categories.size + 1) / 2
        val rowA = categories.take(half)
        val rowB = categories.drop(half)
        rowA.forEachIndexed { i, cat -> chipsRow1.addView(createChip(cat, i, marginEnd = dp(8))) }
        rowB.forEachIndexed { i, cat -> chipsRow2.addView(createChip(cat, half + i, marginEnd = dp(8))) }
        // Chip focus: DOWN from a row-1 chip goes to the matching row-2 chip
        // (clamped to row-2's last), DOWN from any row-2 chip goes to the
        // station list.
        for (i in 0 until half) {
            val rowAChip = chips.getOrNull(i) ?: continue
            // With 7 categories, row-1 chip 3 maps to min(3, 2) = 2, that is chips[6], the last
            // chip in row 2.
            val target = chips.getOrNull(half + minOf(i, rowB.size - 1))
            rowAChip.nextFocusDownId = target?.id ?: R.id.tv_list
        }
        for (i in half until chips.size) {
            chips[i].nextFocusDownId = R.id.tv_list
        }
        // UP from the station list lands on the last chip, which is the end of row 2 whenever row
        // 2 has chips.
        if (chips.isNotEmpty()) listView.nextFocusUpId = chips.last().id
    }

    private fun createChip(category: GenreCategory, index: Int, marginEnd: Int): TextView {
        return TextView(this).apply {
            // A generated id is needed so that nextFocusDownId and nextFocusUpId can refer to this
            // chip.
            id = View.generateViewId()
            text = category.label
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(getColorStateList(R.color.tv_chip_text))
            background = getDrawable(R.drawable.bg_tv_chip)
            isFocusable = true
            isClickable = true
            // The selected state marks the active category through the chip's colour state list
            // and background.
            isSelected = index == categoryIndex
            setPadding(dp(8), 0, dp(8), 0)
            // Zero width with weight 1 splits each row equally between its chips.
            layoutParams = LinearLayout.LayoutParams(0, dp(42), 1f).apply { this.marginEnd = marginEnd }
            setOnClickListener { selectCategory(index) }
        }.also { chips.add(it) }
    }

    private fun selectCategory(index: Int) {
        // Selecting the already active chip does not re-render the list.
        if (index == categoryIndex) return
        categoryIndex = index
        chips.forEachIndexed { i, chip -> chip.isSelected = i == categoryIndex }
        renderList()
    }

    // --- List -------------------------------------------------------------

    private fun filteredStations(): List<Station> {
        // Dead stations are always removed. Outside the favorites category, favorites move to the
        // top, and the stable sort keeps the order that pick gave within each group.
        val category = Genres.at(categoryIndex)
        val base = Genres.pick(category, all, favorites).filter { !it.isDead }
        if (category.isFavorites) return base
        return base.sortedWith(compareByDescending<Station> { favorites.contains(it.id) })
    }

    private fun renderList() {
        val stations = filteredStations()
        stationAdapter.submit(stations)
        // The count shown reflects the filtered list, not the whole catalog.
        countView.text = getString(R.string.stations_count, stations.size)
    }

    // --- Playback ---------------------------------------------------------

    fun playStation(station: Station) {
        // The title is cleared first so that saveTrack waits for fresh metadata from the new
        // stream.
        current = station
        currentTitle = null
        stationView.text = station.name
        // The meta line joins the non-empty parts with a middle dot, e.g. genre plus bitrate 128
        // shows both; bitrate 0 or less leaves the genre alone, and an empty genre leaves the
        // bitrate alone.
        val bitrate = if (station.bitrate > 0) "${station.bitrate} кбит/с" else ""
        metaView.text = listOf(station.genre, bitrate).filter { it.isNotEmpty() }.joinToString(" · ")
        trackView.text = getString(R.string.track_unknown)
        // Replacing the media item and preparing again restarts the stream even when the same
        // station is chosen again.
        player.setMediaItem(MediaItem.fromUri(station.streamUrl))
        player.prepare()
        player.play()
        stationAdapter.selectedId = station.id
        // Persisted so that onCreate can resume this station next time.
        store.setLastStationId(station.id)
        ensureAnalyzer()
        updateState()
    }

    /**
     * Three cases: pause while playing; resume if an item is still loaded, meaning paused or
     * failed; otherwise, after stopPlayback cleared the items, start the first station of the
     * current list.
     */
    private fun togglePlayback() {
        if (player.isPlaying) player.pause()
        else if (player.mediaItemCount > 0) player.play()
        else filteredStations().firstOrNull()?.let { playStation(it) }
        updateState()
    }

    private fun step(delta: Int) {
        val stations = filteredStations()
        if (stations.isEmpty()) return
        // The index is -1 when nothing is playing or the current station is not in this category's
        // list.
        val index = current?.let { cur -> stations.indexOfFirst { it.id == cur.id } } ?: -1
        // The double modulo wraps negatives: with 5 stations, index 0 and delta -1 give (-1 % 5 +
        // 5) % 5 = 4. An index of -1 always starts at position 0.
        val nextIndex = if (index == -1) 0 else ((index + delta) % stations.size + stations.size) % stations.size
        playStation(stations[nextIndex])
    }

    /**
     * Skips to the next station when a stream fails, up to MAX_AUTO_ADVANCE
     * times in a row; after that an error is shown instead.
     */
    private fun onStreamFailed() {
        // With MAX_AUTO_ADVANCE 2, the first two consecutive failures each skip ahead, and a third
        // one only shows the error and stays on that station.
        updateState()
        if (failStreak >= MAX_AUTO_ADVANCE) {
            Toast.makeText(this, R.string.error_play, Toast.LENGTH_SHORT).show()
            return
        }
        failStreak++
        Toast.makeText(this, R.string.tv_next_station, Toast.LENGTH_SHORT).show()
        step(1)
    }

    /**
     * Favorites are read back from the store, and the list is re-rendered because favorites change
     * both sort order and the favorites category.
     */
    private fun toggleFavorite() {
        val station = current ?: return
        store.toggleFavorite(station.id)
        favorites = store.favorites()
        stationAdapter.updateFavorites(favorites)
        renderList()
    }

    // --- Saved tracks -----------------------------------------------------

    private fun saveTrack() {
        // A blank or missing title means no ICY metadata has arrived yet for this station.
        val title = currentTitle
        if (title.isNullOrBlank()) {
            Toast.makeText(this, R.string.track_waiting, Toast.LENGTH_SHORT).show()
            return
        }
        val added = store.addSavedTrack(current?.name, title)
        // A false result from addSavedTrack selects the "already saved" message.
        Toast.makeText(this, if (added) R.string.track_saved else R.string.track_saved_already, Toast.LENGTH_SHORT).show()
        updateSavedLabel()
    }

    private fun showSaved() {
        // The saved list is reloaded from the store every time the overlay opens, and focus moves
        // into it so the remote can navigate it.
        trackAdapter.submit(store.savedTracks())
        savedEmpty.visibility = if (trackAdapter.itemCount == 0) View.VISIBLE else View.GONE
        overlay.visibility = View.VISIBLE
        savedList.requestFocus()
    }

    private fun hideSaved() {
        // Focus returns to the station list so the D-pad does not stay on hidden views.
        overlay.visibility = View.GONE
        listView.requestFocus()
    }

    private fun clearSaved() {
        // Clears the store and the adapter, then shows the empty label directly without reloading.
        store.clearSavedTracks()
        trackAdapter.submit(emptyList())
        savedEmpty.visibility = View.VISIBLE
        updateSavedLabel()
    }

    fun playSavedStation(entry: HistoryEntry) {
        // Entries record a station name, not an id, so the first catalog station with that name is
        // used; no match shows an error and keeps the overlay open.
        val station = all.firstOrNull { it.name == entry.station }
        if (station == null) {
            Toast.makeText(this, R.string.error_play, Toast.LENGTH_SHORT).show()
            return
        }
        hideSaved()
        playStation(station)
    }

    private fun updateSavedLabel() {
        savedButton.text = getString(R.string.tracks_button, store.savedCount())
    }

    // --- UI state ---------------------------------------------------------

    private fun updateState() {
        // Precedence: no station is idle, then playing, then buffering, then a ready but not
        // playing player counts as paused; any other state, such as after an error, falls back to
        // idle.
        playButton.text = if (player.isPlaying) "❚❚" else "▶"
        stateView.text = when {
            current == null -> getString(R.string.tv_state_idle)
            player.isPlaying -> getString(R.string.tv_state_playing)
            player.playbackState == Player.STATE_BUFFERING -> getString(R.string.tv_state_buffering)
            player.playbackState == Player.STATE_READY -> getString(R.string.tv_state_paused)
            else -> getString(R.string.tv_state_idle)
        }
        eqView.setActive(player.isPlaying)
        glowBackground.active = player.isPlaying
        // Also refreshes the saved-tracks count, since updateState runs after most actions.
        updateSavedLabel()
    }

    // --- Remote ------------------------------------------------------------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // BACK first closes the overlay, then stops playback. Only when neither applies does it
        // reach super, where the default back handling takes over.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                when {
                    overlay.visibility == View.VISIBLE -> { hideSaved(); return true }
                    current != null -> { stopPlayback(); return true }
                }
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> { togglePlayback(); return true }
            // Channel up and down on TV remotes work like next and previous.
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> { step(1); return true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> { step(-1); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { stopPlayback(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun stopPlayback() {
        // Clearing the items makes mediaItemCount 0, so togglePlayback starts the first listed
        // station instead of resuming this one.
        player.stop()
        player.clearMediaItems()
        current = null
        currentTitle = null
        stationAdapter.selectedId = null
        stationView.text = getString(R.string.not_playing)
        metaView.text = ""
        trackView.text = ""
        updateState()
    }

    // --- Lifecycle --------------------------------------------------------

    override fun onStart() {
        super.onStart()
        // Posting at once shows the time immediately instead of after the first 20-second delay.
        clockHandler.post(clockTick)
    }

    override fun onStop() {
        // Removing the callback stops the self-reposting tick while the activity is not visible.
        clockHandler.removeCallbacks(clockTick)
        super.onStop()
    }

    override fun onDestroy() {
        // The analyzer is released before the player whose audio session it was attached to.
        analyzer.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. density 2.0 gives dp(8) =
     * 16 and density 1.5 gives dp(42) = 63.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        /** Consecutive stream failures tolerated before we give up auto-advancing. */
        const val MAX_AUTO_ADVANCE = 2
    }

    /**
     * Called both from playStation and when playback actually starts.
     */
    private fun ensureAnalyzer() {
        // Attached once, to the player's audio session; a failed attach is tried again later.
        if (!analyzerAttached) analyzerAttached = analyzer.attach(player.audioSessionId)
    }
}
