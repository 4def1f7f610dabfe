/*
 * Holds a fixed, ordered list of station categories with their keyword lists, and selects the
 * stations that belong to a chosen category. The second category carries FAVORITES_MARK as its
 * only keyword. pick checks the isAll and isFavorites flags before it falls back to the category's
 * own matches, so those two categories never go through keyword matching.
 */
package ru.taldano.radio

object Genres {
    const val FAVORITES_MARK = "__favorites__"

    val categories: List<GenreCategory> = listOf(
        GenreCategory("Все", emptyList()),
        GenreCategory("Избранное", listOf(FAVORITES_MARK)),
        GenreCategory("Танцевальная", listOf("house", "dance", "techno", "trance", "club", "drum", "d&b", "dnb", "electronic", "synthwave", "electro", "megamix", "disco", "remix")),
        GenreCategory("Рок", listOf("rock", "metal", "punk", "alternative", "indie", "grunge", "hardcore")),
        GenreCategory("Спокойная", listOf("chill", "ambient", "lounge", "downtempo", "jazz", "classic", "relax", "acoustic", "blues", "soul", "funk")),
        GenreCategory("Ретро", listOf("80", "90", "00-х", "retro", "oldschool", "oldies", "хиты")),
        GenreCategory("Разговорное", listOf("новост", "разговор", "talk", "news", "шоу")),
        GenreCategory("Поп", listOf("pop")),
        GenreCategory("Хип-хоп", listOf("hip-hop", "hip hop", "hiphop", "r&b", "rnb", "rap", "urban")),
        GenreCategory("Мир", listOf("folk", "country", "world", "reggae", "ska", "ethnic")),
        GenreCategory("Русское", listOf("русск", "russian")),
    )

    /**
     * This is -1 if no category reports isFavorites, because indexOfFirst returns -1 when nothing
     * matches.
     */
    val favoritesIndex: Int = categories.indexOfFirst { it.isFavorites }

    /**
     * Out-of-range indices are clamped rather than thrown. With 11 categories, 20 maps to 10 and
     * -3 maps to 0.
     */
    fun at(index: Int): GenreCategory = categories[index.coerceIn(0, categories.lastIndex)]

    /**
     * Branch order matters because isAll wins over isFavorites. Every branch keeps the stations in
     * their input order, and favorites are matched by station id.
     */
    fun pick(category: GenreCategory, stations: List<Station>, favorites: Set<String>): List<Station> = when {
        category.isAll -> stations
        category.isFavorites -> stations.filter { it.id in favorites }
        else -> stations.filter(category::matches)
    }
}
