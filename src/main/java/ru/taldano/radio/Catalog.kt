/*
 * Reads the bundled catalog.json asset into Station objects, skipping any entry that is not an
 * object or has a blank stream_url. A missing stations array yields an empty list, while an
 * unreadable asset or malformed JSON throws.
 */
package ru.taldano.radio

import android.content.Context
import org.json.JSONObject

object Catalog {
    fun load(context: Context): List<Station> {
        val json = context.assets.open("catalog.json").bufferedReader().use { it.readText() }
        val array = JSONObject(json).optJSONArray("stations") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val url = item.optString("stream_url")
                if (url.isBlank()) continue
                // id and name fall back to the stream URL when absent; a missing or blank health
                // state becomes unknown.
                add(
                    Station(
                        id = item.optString("id", url),
                        name = item.optString("name", url),
                        streamUrl = url,
                        genre = item.optString("genre", ""),
                        bitrate = item.optInt("bitrate", 0),
                        state = item.optJSONObject("health")?.optString("state").orEmpty()
                            .ifBlank { "unknown" },
                    )
                )
            }
        }
    }
}
