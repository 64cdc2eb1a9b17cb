/*
 * Runs ClapDetector on Robolectric with a ShadowAudioRecord source that plays scripted frames, and
 * counts how often its callback fires. The microphone permission is granted before each test and
 * the shared source is cleared after it, so one test's audio cannot reach the next.
 */
package com.melbelio.app.gesture

import android.Manifest
import android.os.Looper
import com.melbelio.app.application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClapDetectorTest {
    @Before
    fun grantMicrophone() {
        shadowOf(application()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun aClapIsReportedOnce() {
        assertEquals(1, clapsHeard(quiet(25) + listOf(20_000, 15_000) + quiet(25)))
    }

    @Test
    fun steadySoundIsNoClap() {
        assertEquals(0, clapsHeard(quiet(25) + List(40) { 12_000 }))
    }

    @Test
    fun noMicrophonePermissionMeansNoDetection() {
        shadowOf(application()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(0, clapsHeard(quiet(5) + listOf(20_000) + quiet(5)))
    }

    private fun quiet(frames: Int) = List(frames) { 100 }

    /** Plays 20 ms frames of a square wave at the given amplitudes, then silence. */
    private fun clapsHeard(frameAmplitudes: List<Int>): Int {
        val played = CountDownLatch(1)
        var next = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Reads past the list give silence. With the 52 scripted frames of
                // aClapIsReportedOnce, the latch below falls on the 54th read, once every scripted
                // frame and one silent frame have been analysed.
                val amplitude = frameAmplitudes.getOrNull(next++) ?: 0
                // A frame is read only once the one before it has been analysed.
                if (next == frameAmplitudes.size + 2) played.countDown()
                for (index in 0 until sizeInShorts) {
                    // Alternating signs make a square wave whose peak is the frame's amplitude.
                    audioData[offsetInShorts + index] = (if (index % 2 == 0) amplitude else -amplitude).toShort()
                }
                return sizeInShorts
            }
        })
        var claps = 0
        val detector = ClapDetector(application()) { claps++ }
        detector.start()
        // The result of await is ignored, so a run where the detector never reads still ends after
        // two seconds. Idling the main looper then runs any callback posted there before the claps
        // are counted.
        played.await(2, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        detector.close()
        return claps
    }
}
