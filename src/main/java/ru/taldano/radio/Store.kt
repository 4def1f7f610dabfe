package ru.taldano.radio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище состояния (SharedPreferences): избранное, последняя станция,
 * выбранная категория списка, история треков и сохранённые треки.
 */
class Store(context: Context) {

    private val prefs = context.getSharedPreferences("taldano", Context.MODE_PRIVATE)

    // "Избранное": набор id станций, сохранённый CSV-строкой через запятую.
    fun favorites(): MutableSet<String> =
        (prefs.getString("favorites", "") ?: "")
            .split(',').filter { it.isNotBlank() }.toMutableSet()

    // Переключает «избранное» для станции и возвращает новое состояние:
    // true — станция стала избранной, false — убрана из избранного.
    fun toggleFavorite(id: String): Boolean {
        val favs = favorites()
        // A new id makes add return true; an id already present makes it false, and the id is
        // removed instead, so one call flips the state.
        val nowFav = favs.add(id)
        if (!nowFav) favs.remove(id)
        // Ids are joined with commas, so an id containing a comma would split into several entries
        // on the next read; blank pieces are dropped there.
        prefs.edit().putString("favorites", favs.joinToString(",")).apply()
        return nowFav
    }

    // ─── Сохранённые треки ───
    // Отдельный от истории список.
    // Хранится как JSON-список: [{ "station", "title", "at" }].

    private fun readEntries(key: String): MutableList<HistoryEntry> {
        val raw = prefs.getString(key, "[]") ?: "[]"
        val out = mutableListOf<HistoryEntry>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Non-object elements are skipped; missing fields read as "" or 0.
                val o = arr.optJSONObject(i) ?: continue
                out.add(HistoryEntry(o.optString("station"), o.optString("title"), o.optLong("at")))
            }
        } catch (_: Exception) { /* битые данные — просто пустая «история» */ }
        return out
    }

    private fun writeEntries(key: String, entries: List<HistoryEntry>) {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().put("station", e.station).put("title", e.title).put("at", e.at))
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    fun savedTracks(): List<HistoryEntry> = readEntries(KEY_SAVED)

    // Сохраняет трек в коллекцию. Возвращает true, если трек записан, false —
    // если это был дубль (уже есть такой же «станция+трек»).
    fun addSavedTrack(station: String?, title: String): Boolean {
        // Blank titles are refused and reported like a duplicate.
        if (title.isBlank()) return false
        val list = savedTracks().toMutableList()
        // Duplicates are matched on station and title anywhere in the list, with a null station
        // treated as "", so saving the same track twice keeps the first timestamp.
        if (list.any { it.station == station.orEmpty() && it.title == title }) return false
        // Newest first; take(SAVED_LIMIT) then drops the oldest, so the 201st save removes the
        // entry at the tail.
        list.add(0, HistoryEntry(station.orEmpty(), title, System.currentTimeMillis()))
        writeEntries(KEY_SAVED, list.take(SAVED_LIMIT))
        return true
    }

    fun clearSavedTracks() {
        prefs.edit().putString(KEY_SAVED, "[]").apply()
    }

    /**
     * Parses the full JSON each call.
     */
    fun savedCount(): Int = savedTracks().size

    // Индекс выбранной категории вкладок списка станций.
    fun category(): Int = prefs.getInt("category", 0)

    fun setCategory(index: Int) {
        prefs.edit().putInt("category", index).apply()
    }

    // ID последней включённой станции.
    fun lastStationId(): String? = prefs.getString("last_station", null)

    // Спрашивали ли уже пользователя про звук.
    fun audioAsked(): Boolean = prefs.getBoolean("audio_asked", false)
    fun setAudioAsked(value: Boolean) = prefs.edit().putBoolean("audio_asked", value).apply()

    fun setLastStationId(id: String?) {
        // Passing null stores null, which SharedPreferences treats as removing the key, so
        // lastStationId() returns null again.
        prefs.edit().putString("last_station", id).apply()
    }

    // Сбрасывает только историю треков; избранное, последняя станция, категория
    // и сохранённые треки не затрагиваются.
    fun clearHistory() {
        // Writing "[]" instead of removing the key leaves history() returning an empty list either
        // way.
        prefs.edit().putString("history", "[]").apply()
    }

    // ---- История треков (последние 50) ----
    fun history(): List<HistoryEntry> {
        val raw = prefs.getString("history", "[]") ?: "[]"
        val out = mutableListOf<HistoryEntry>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(HistoryEntry(o.optString("station"), o.optString("title"), o.optLong("at")))
            }
        } catch (_: Exception) { /* битые данные — просто пустая история */ }
        return out
    }

    fun addHistory(station: String?, title: String) {
        // Unlike saved tracks, history needs a non-blank station.
        if (station.isNullOrBlank() || title.isBlank()) return
        val list = history().toMutableList()
        // Если такой же трек уже первый — не дублируем.
        if (list.firstOrNull()?.title == title && list.firstOrNull()?.station == station) return
        list.add(0, HistoryEntry(station, title, System.currentTimeMillis()))
        // With 50 entries already stored, adding one keeps the new entry and the 49 newest older
        // ones.
        val capped = list.take(50) // храним не больше 50 записей
        val arr = JSONArray()
        for (e in capped) {
            arr.put(JSONObject().put("station", e.station).put("title", e.title).put("at", e.at))
        }
        prefs.edit().putString("history", arr.toString()).apply()
    }

    companion object {
        private const val KEY_SAVED = "saved_tracks"   // коллекция сохранённых треков
        private const val SAVED_LIMIT = 200            // предел числа сохранённых треков
    }
}
