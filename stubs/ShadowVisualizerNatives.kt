/*
 * STAND-IN for the device's audio-effect natives: Robolectric shadows Visualizer but not its
 * static natives getCaptureSizeRange() and getMaxCaptureRate(), so BeatAnalyzer.attach fails
 * under it. This shadow answers them as a device does; robolectric.properties installs it for
 * the tests and TvHost.
 */
package ru.taldano.radio.stubs

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class ShadowVisualizerNatives : ShadowVisualizer() {
    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate(): Int = 20000
    }
}
