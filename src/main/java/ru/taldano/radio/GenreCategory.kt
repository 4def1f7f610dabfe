package ru.taldano.radio

/**
 * A genre chip: "All" has no keywords, "Favourites" holds [Genres.FAVORITES_MARK], the others
 * match a station whose genre contains any keyword, ignoring case.
 */
data class GenreCategory(val label: String, val keywords: List<String>) {
    val isAll: Boolean get() = keywords.isEmpty()
    val isFavorites: Boolean get() = Genres.FAVORITES_MARK in keywords

    fun matches(station: Station): Boolean =
        keywords.any { station.genre.contains(it, ignoreCase = true) }
}
