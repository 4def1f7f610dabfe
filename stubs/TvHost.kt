/*
 * STAND-IN for the TV and its remote: the README's start command. Under Robolectric (the app's
 * host here) it launches TvActivity with the stand-in station server running, presses the keys
 * given in -Dkeys (KeyEvent names, in order) through the window as a remote does, lets the main
 * looper run a few seconds after each, and prints what the screen shows.
 */
package ru.taldano.radio.stubs

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.taldano.radio.R
import ru.taldano.radio.TvActivity

/**
 * Prints one snapshot of the screen after launch and one after each key, and remembers in
 * toastsShown how many toasts were already printed, so each snapshot lists only the new ones.
 */
@RunWith(RobolectricTestRunner::class)
class TvHost {
    private var toastsShown = 0

    @Test
    fun run() {
        StationServer.start()
        // Animations off, as on a TV under test: GlowBackground's frame ticker would keep the
        // looper busy for ever. The glow still redraws on each level and state change.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The window manager's part: the shown window gets the input focus.
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().windowFocusChanged(true).get()
        runFor(4000)
        show(activity, "запуск")
        val keys = System.getProperty("keys").orEmpty().split(',', ' ').filter { it.isNotBlank() }
        for (name in keys) {
            val code = KeyEvent.keyCodeFromString(name)
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
            val root = activity.window.decorView.viewRootImpl
            val now = SystemClock.uptimeMillis()
            // The down and up events share one timestamp and a repeat count of 0, so the activity
            // sees an instant press, never a held key with auto-repeat as a real remote can send.
            root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
            runFor(4000)
            show(activity, name)
        }
    }

    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Unlike a device's main looper, Robolectric's main looper here runs only when idled,
            // so this loop advances it in 10 ms steps while real time passes for the station
            // server's threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun show(activity: TvActivity, step: String) {
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val out = StringBuilder("\n=== $step ===\n")
        out.append("${text(R.id.tv_clock)}   ${text(R.id.tv_count)}\n")
        for (row in listOf(R.id.tv_chips_row1, R.id.tv_chips_row2)) {
            val chips = activity.findViewById<LinearLayout>(row)
            out.append("chips: ").append((0 until chips.childCount).joinToString(" ") { i ->
                val chip = chips.getChildAt(i) as TextView
                if (chip.isSelected) "[${chip.text}]" else "${chip.text}"
            }).append('\n')
        }
        val list = activity.findViewById<RecyclerView>(R.id.tv_list)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val live = row.findViewById<View>(R.id.tv_item_live).visibility == View.VISIBLE
            out.append(if (live) "  ▶ " else "    ")
                .append("${row.findViewById<TextView>(R.id.tv_item_name).text} — ")
                .append("${row.findViewById<TextView>(R.id.tv_item_meta).text} ")
                .append("${row.findViewById<TextView>(R.id.tv_item_star).text}\n")
        }
        out.append("now: ${text(R.id.tv_station)} | ${text(R.id.tv_meta)} | ${text(R.id.tv_track)}")
            .append(" | ${text(R.id.tv_state)} | ${text(R.id.tv_play)} | ${text(R.id.tv_saved)}\n")
        if (activity.findViewById<View>(R.id.tv_overlay).visibility == View.VISIBLE) {
            out.append("overlay:\n")
            val empty = activity.findViewById<TextView>(R.id.tv_saved_empty)
            if (empty.visibility == View.VISIBLE) out.append("    ${empty.text}\n")
            val saved = activity.findViewById<RecyclerView>(R.id.tv_saved_list)
            for (i in 0 until saved.childCount) {
                val row = saved.getChildAt(i)
                out.append("    ${row.findViewById<TextView>(R.id.tv_track_title).text} — ")
                    .append("${row.findViewById<TextView>(R.id.tv_track_sub).text}\n")
            }
        }
        out.append("focus: ${describe(activity.window.decorView.findFocus())}\n")
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        for (toast in toasts.drop(toastsShown)) {
            out.append("toast: ${ReflectionHelpers.getField<String>(shadowOf(toast), "text")}\n")
        }
        toastsShown = toasts.size
        print(out)
    }

    private fun describe(view: View?): String {
        if (view == null) return "—"
        if (view is TextView) return "«${view.text}»"
        val row = view.findViewById<TextView>(R.id.tv_item_name) ?: view.findViewById(R.id.tv_track_title)
        return row?.let { "row «${it.text}»" }
            ?: runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
    }
}
