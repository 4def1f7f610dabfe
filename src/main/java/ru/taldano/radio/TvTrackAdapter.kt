/*
 * Shows track entries as focusable TV rows: the title, then a line joining the station and the
 * time the entry was recorded. Clicking a row passes its HistoryEntry to onClick. submit swaps the
 * whole list and redraws all rows.
 */
package ru.taldano.radio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Список треков для Android TV. */
class TvTrackAdapter(
    private var items: List<HistoryEntry>,
    private val onClick: (HistoryEntry) -> Unit
) : RecyclerView.Adapter<TvTrackAdapter.Holder>() {

    /**
     * One formatter is shared by every row and shows day, month, hours and minutes in the device
     * locale.
     */
    private val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tv_track_title)
        val sub: TextView = v.findViewById(R.id.tv_track_sub)
    }

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): Holder {
        val v = LayoutInflater.from(p.context).inflate(R.layout.item_tv_track, p, false)
        return Holder(v)
    }

    override fun onBindViewHolder(h: Holder, i: Int) {
        val e = items[i]
        h.title.text = e.title
        // An empty station is filtered out, so the line then holds only the formatted time, with
        // no leading separator.
        h.sub.text = listOf(e.station, fmt.format(Date(e.at))).filter { it.isNotEmpty() }.joinToString(" · ")
        h.itemView.setOnClickListener { onClick(e) }
        // Focused rows grow to 1.03, slightly more than the 1.02 used for station rows.
        h.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.03f else 1f)
                .scaleY(if (hasFocus) 1.03f else 1f).setDuration(120).start()
        }
    }

    override fun getItemCount() = items.size

    fun submit(list: List<HistoryEntry>) {
        items = list
        notifyDataSetChanged()
    }
}
