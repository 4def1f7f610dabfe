package ru.taldano.radio

/**
 * One station of the catalogue. [state] is the catalogue's health state ("unknown" when missing).
 */
data class Station(
    val id: String,
    val name: String,
    val streamUrl: String,
    val genre: String,
    val bitrate: Int,
    val state: String,
) {
    val isDead: Boolean get() = state == "dead"
}
