package com.melbelio.app.gesture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Listens to the microphone on its own thread and calls onClap on the main thread once per clap.
 * A clap is a sharp rise well above the ambient level that dies away again within
 * CLAP_DECAY_WINDOW_MS; a sound that stays loud is not one. Without the microphone permission, or
 * when AudioRecord cannot start, nothing is detected.
 */
class ClapDetector(
    context: Context,
    private val onClap: () -> Unit,
) : Closeable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var worker: Thread? = null

    @Volatile
    private var running = false

    @Volatile
    private var closed = false

    fun start() {
        synchronized(lock) {
            if (closed || worker != null) return
            val granted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return
            val record = runCatching { createRecord() }
                .onFailure { Log.w(TAG, "Microphone unavailable for clap control.", it) }
                .getOrNull() ?: return
            running = true
            worker = Thread({ listen(record) }, "ClapDetector").also { it.start() }
        }
    }

    fun stop() {
        val stopping = synchronized(lock) {
            running = false
            worker.also { worker = null }
        }
        stopping?.join(STOP_TIMEOUT_MS)
    }

    override fun close() {
        closed = true
        stop()
    }

    private fun createRecord(): AudioRecord? {
        val minimumBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minimumBuffer <= 0) return null
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            maxOf(minimumBuffer, FRAME_SAMPLES * 2 * 4),
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return null
        }
        return record
    }

    private fun listen(record: AudioRecord) {
        val frame = ShortArray(FRAME_SAMPLES)
        val onsetDetector = OnsetDetector()
        try {
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return
            while (running) {
                val read = record.read(frame, 0, frame.size)
                if (read < 0) break
                if (read > 0 && onsetDetector.process(frame, read)) {
                    mainHandler.post { if (running) onClap() }
                }
            }
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Clap detection stopped.", exception)
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    /**
     * Time is counted in samples read, so detection does not depend on how fast frames arrive.
     */
    private class OnsetDetector {
        private var ambientRms = -1f
        private var elapsedMs = 0L
        private var candidateAtMs: Long? = null
        private var candidateRms = 0f
        private var lastClapAtMs = Long.MIN_VALUE / 2

        fun process(samples: ShortArray, count: Int): Boolean {
            var sumSquares = 0.0
            var peak = 0
            for (index in 0 until count) {
                val value = samples[index].toInt()
                sumSquares += value.toDouble() * value
                peak = maxOf(peak, abs(value))
            }
            val rms = sqrt(sumSquares / count).toFloat()
            elapsedMs += count * 1_000L / SAMPLE_RATE
            if (ambientRms < 0f) ambientRms = rms

            val candidateAt = candidateAtMs
            if (candidateAt != null) {
                candidateRms = maxOf(candidateRms, rms)
                if (rms <= candidateRms * DECAY_RATIO) {
                    // The burst died away in time: one clap.
                    candidateAtMs = null
                    lastClapAtMs = elapsedMs
                    return true
                }
                if (elapsedMs - candidateAt > CLAP_DECAY_WINDOW_MS) {
                    // Still loud: the start of a sustained sound, which the ambient level now follows.
                    candidateAtMs = null
                    ambientRms = rms
                }
                return false
            }

            val onset = peak >= MIN_PEAK &&
                rms >= MIN_ONSET_RMS &&
                rms >= maxOf(ambientRms, AMBIENT_FLOOR) * ONSET_RATIO &&
                elapsedMs - lastClapAtMs >= REFRACTORY_MS
            if (onset) {
                candidateAtMs = elapsedMs
                candidateRms = rms
            } else {
                ambientRms += (rms - ambientRms) * AMBIENT_SMOOTHING
            }
            return false
        }
    }

    companion object {
        private const val TAG = "ClapDetector"
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /** 20 ms of audio. */
        private const val FRAME_SAMPLES = 320
        private const val STOP_TIMEOUT_MS = 500L
        /** A clap's peak reaches at least about a fifth of full scale. */
        private const val MIN_PEAK = 6_000
        private const val MIN_ONSET_RMS = 1_500f
        /** The onset frame is this many times louder than the ambient level. */
        private const val ONSET_RATIO = 6f
        private const val AMBIENT_FLOOR = 150f
        private const val AMBIENT_SMOOTHING = 0.05f
        /** Within this time the level falls to DECAY_RATIO of the burst's loudest frame. */
        private const val CLAP_DECAY_WINDOW_MS = 160L
        private const val DECAY_RATIO = 0.3f
        /** One clap's echo is not a second clap. */
        private const val REFRACTORY_MS = 300L
    }
}
