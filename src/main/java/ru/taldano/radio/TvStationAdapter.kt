/*
 * Binds stations to Android TV rows. Each row shows the name, a meta line of genre and bitrate, a
 * heart for favourites, a gradient tile with a monogram, and a slight zoom under d-pad focus. All
 * row content is recomputed on every bind from three pieces of state: items, favorites and
 * selectedId. Each setter for that state redraws every row with notifyDataSetChanged rather than
 * diffing. A click only hands the Station to onClick; the adapter never changes the selection or
 * the favourites itself.
 */
package ru.taldano.radio

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Список радиостанций для Android TV: звезда избранного, увеличение при фокусе
 * и выделение играющей станции.
 */
class TvStationAdapter(
    private var items: List<Station>,
    private var favorites: Set<String>,
    private val onClick: (Station) -> Unit
) : RecyclerView.Adapter<TvStationAdapter.Holder>() {

    /**
     * Id of the playing station, or null when no row is highlighted; the setter redraws only when
     * the id actually changes, so assigning the same id again costs nothing.
     */
    var selectedId: String? = null
        set(value) {
            if (field != value) { field = value; notifyDataSetChanged() }
        }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row does no further
     * findViewById calls.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val tile: View = v.findViewById(R.id.tv_item_tile)
        val monogram: TextView = v.findViewById(R.id.tv_item_monogram)
        val name: TextView = v.findViewById(R.id.tv_item_name)
        val meta: TextView = v.findViewById(R.id.tv_item_meta)
        val live: TextView = v.findViewById(R.id.tv_item_live)
        val star: TextView = v.findViewById(R.id.tv_item_star)
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): Holder {
        val v = LayoutInflater.from(p.context).inflate(R.layout.item_tv_station, p, false)
        return Holder(v)
    }

    override fun onBindViewHolder(h: Holder, i: Int) {
        val s = items[i]
        val playing = s.id == selectedId
        h.name.text = s.name
        // A bitrate of zero or less drops the rate; for example, genre "Pop" with 128 gives "Pop ·
        // 128 кбит/с", and an empty genre with bitrate 0 gives an empty line.
        val rate = if (s.bitrate > 0) "${s.bitrate} кбит/с" else ""
        val base = listOf(s.genre, rate).filter { it.isNotEmpty() }.joinToString(" · ")
        // With no genre and no bitrate, the playing row reads "в эфире" alone.
        h.meta.text = if (!playing) base else if (base.isEmpty()) "в эфире" else "в эфире · $base"
        h.meta.setTextColor(if (playing) 0xFF38D9FF.toInt() else 0xFF8B91A7.toInt())
        h.live.visibility = if (playing) View.VISIBLE else View.GONE
        val fav = s.id in favorites
        h.star.text = if (fav) "♥" else "♡"
        h.star.setTextColor(if (fav) 0xFFFF4D6D.toInt() else 0xFF5B6478.toInt())

        // Плитка: градиент по id и скругление 16dp, без тени; монограмма из названия.
        val colors = TILE_COLORS[Math.floorMod(s.id.hashCode(), TILE_COLORS.size)]
        val dp = h.itemView.resources.displayMetrics.density
        // floorMod keeps negative hash codes in range: a hash of -7 picks index 3 of the five
        // pairs. The palette and index rule match Tile.colors, so a station gets the same colours
        // there.
        h.tile.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            cornerRadius = 16f * dp
        }
        h.tile.elevation = 0f
        h.monogram.text = monogram(s.name)

        // Both listeners are set again on every bind, so a recycled row always reports and
        // animates the station it currently shows.
        h.itemView.setOnClickListener { onClick(s) }
        // Лёгкое увеличение при фокусе d-pad.
        h.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.02f else 1f)
                .scaleY(if (hasFocus) 1.02f else 1f).setDuration(120).start()
        }
    }

    // Монограмма названия: первые буквы двух слов или первые два символа, пусто → «?».
    private fun monogram(name: String): String {
        // Splits on single spaces only, so "Europa Plus" gives "EP" and "Jazz" gives "JA".
        val words = name.trim().split(" ").filter { it.isNotEmpty() }
        return if (words.isEmpty()) {
            "?"
        } else {
            (if (words.size >= 2) words[0].take(1) + words[1].take(1) else words[0].take(2))
                .uppercase()
        }
    }

    override fun getItemCount() = items.size

    /**
     * Replaces the whole favourites set and redraws every row, since any row's heart may have
     * changed.
     */
    fun updateFavorites(next: Set<String>) {
        favorites = next
        notifyDataSetChanged()
    }

    fun submit(list: List<Station>) {
        items = list
        notifyDataSetChanged()
    }

    private companion object {
        // Пары цветов градиента плитки.
        val TILE_COLORS = arrayOf(
            intArrayOf(0xFF38D9FF.toInt(), 0xFF7C6CFF.toInt()),
            intArrayOf(0xFFFF5ED2.toInt(), 0xFF7C6CFF.toInt()),
            intArrayOf(0xFF22D6FF.toInt(), 0xFF2B7BFF.toInt()),
            intArrayOf(0xFF7C6CFF.toInt(), 0xFFFF2D55.toInt()),
            intArrayOf(0xFF00E0B8.toInt(), 0xFF38D9FF.toInt()),
        )
    }
}
