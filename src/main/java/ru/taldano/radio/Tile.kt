package ru.taldano.radio

import android.content.Context
import android.graphics.drawable.GradientDrawable

/**
 * Цветная плитка с монограммой станции: градиент по id и буквы названия.
 */
object Tile {

    // Пары цветов градиента тайла — стабильный цвет по hashCode() id станции.
    private val COLORS = arrayOf(
        intArrayOf(0xFF38D9FF.toInt(), 0xFF7C6CFF.toInt()),
        intArrayOf(0xFFFF5ED2.toInt(), 0xFF7C6CFF.toInt()),
        intArrayOf(0xFF22D6FF.toInt(), 0xFF2B7BFF.toInt()),
        intArrayOf(0xFF7C6CFF.toInt(), 0xFFFF2D55.toInt()),
        intArrayOf(0xFF00E0B8.toInt(), 0xFF38D9FF.toInt()),
    )

    /** Пара ARGB-цветов градиента для станции (стабильная по id). */
    fun colors(id: String?): IntArray =
        COLORS[Math.floorMod(id.hashCode(), COLORS.size)]

    /**
     * Готовый фон-плитка под станцию: диагональный градиент + скругление.
     * [cornerDp] — радиус скругления в dp, по умолчанию 16.
     */
    fun background(context: Context, id: String?, cornerDp: Float = 16f): GradientDrawable {
        val dp = context.resources.displayMetrics.density
        // TL_BR runs the first color of the pair from top-left to the second at bottom-right.
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors(id)).apply {
            // cornerRadius is in pixels: 16dp at density 2.0 gives 32px.
            cornerRadius = cornerDp * dp
        }
    }

    /**
     * Монограмма названия: первая буква двух первых слов («Europa Plus» → EP),
     * иначе первые два символа. Пусто → «?».
     */
    fun monogram(name: String?): String {
        // Splitting only on single spaces means tabs or other whitespace do not separate words.
        // "Europa Plus" gives "EP", "Jazz" gives "JA", and a blank name gives "?".
        val words = (name ?: "").trim().split(" ").filter { it.isNotEmpty() }
        return if (words.isEmpty()) {
            "?"
        } else {
            (if (words.size >= 2) words[0].take(1) + words[1].take(1) else words[0].take(2))
                .uppercase()
        }
    }
}
