package ly.img.android.pesdk.backend.encoder

import android.media.AudioFormat.CHANNEL_OUT_STEREO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioManager
import android.media.AudioTrack

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

class MultiAudio(private val outputSampleRate: Int = 48000) {

    private val bufferSize: Int =
        AudioTrack.getMinBufferSize(outputSampleRate, CHANNEL_OUT_STEREO, ENCODING_PCM_16BIT)


    @Suppress("DEPRECATION")
    private val audioTrack: AudioTrack =
        AudioTrack(
            AudioManager.STREAM_MUSIC,
            outputSampleRate,
            CHANNEL_OUT_STEREO,
            ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM
        )

    /**
     * Lock that guards [tracks] in [playTrack], [stopTrack] and the mixer
     */
    private val trackLock = ReentrantReadWriteLock(true)
    private val tracks: HashSet<Track> = HashSet()

    private val mixerRunnable: (TerminableLoop) -> Unit = {
        while (it.isAlive && tracks.size > 0) {
            if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                // The size is in shorts, while bufferSize is in bytes at 16 bits per sample.
                val mixedSamples = ShortArray(bufferSize / 2)

                val tmpSamples = ShortArray(bufferSize / 2)

                // The read lock allows several readers but blocks playTrack and stopTrack while a
                // frame is being mixed. This keeps the set from changing during iteration. It is
                // only tried, because stopTrack joins this thread while it holds the write lock.
                if (!trackLock.readLock().tryLock()) continue
                try {
                    for (track in tracks) {
                        // Each track is read at its own rate and resampled to the output rate
                        // before being summed into the mix.
                        if (track.get16BitSamples(tmpSamples, outputSampleRate)) {
                            mixSample(mixedSamples, tmpSamples)
                        }
                    }
                } finally {
                    trackLock.readLock().unlock()
                }

                // In stream mode this write blocks until the hardware accepts the data, which
                // paces the loop.
                audioTrack.write(mixedSamples, 0, mixedSamples.size)
            }
        }
    }

    private val mixerThread: SingletonReference<TerminableThread> =
        SingletonReference<TerminableThread> {
            // Playback starts before the thread does, so the playing check in the loop passes on
            // its first pass.
            TerminableThread("audio mixer", mixerRunnable).also {
                audioTrack.play()
                it.start()
            }
        }

    private fun playTrack(track: Track): Boolean = trackLock.write {
        tracks.add(track).also {
            // Start mixer only if the track was newly added and the output is not playing yet
            if (it && audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                mixerThread.acquireAndGenerate()
            }
        }
    }

    private fun stopTrack(track: Track) = trackLock.write {
        tracks.remove(track)
        // The mixer is only torn down when the last track leaves and output is running. The thread
        // is terminated synchronously before the AudioTrack is stopped and flushed, so no write
        // races the stop.
        if (tracks.size <= 0 && audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
            mixerThread.destroy {
                it.terminateSync()
                audioTrack.stop()
                audioTrack.flush()
                audioTrack.reloadStaticData()
            }
        }
        // This returns Unit so that the lambda's Boolean result does not leak out.
        Unit
    }

    private fun internalCreateTrack(sampleRate: Int): Track = Track(sampleRate)

    val playbackHeadPosition: Int
        get() = if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.playbackHeadPosition
        } else 0

    val playState: State
        get() = State[audioTrack.playState]

    private data class SampleInfo(
        val samples: ShortArray,
        val presentationTimeUs: Long
    ) {
        operator fun get(index: Int) = samples[index]
        val size get() = samples.size
    }

    inner class Track(var sampleRate: Int) {
        @Suppress("unused")
        var playbackRate: Int by this::sampleRate

        private val bufferSize: Int =
            AudioTrack.getMinBufferSize(sampleRate, CHANNEL_OUT_STEREO, ENCODING_PCM_16BIT)

        /**
         * This converts the buffer size to a duration in nanoseconds. For example, 3840 * 1e9 /
         * 48000 = 80,000,000 ns.
         */
        private val bufferTime: Long =
            bufferSize * 1L.convert(SECONDS, NANOSECONDS) / sampleRate

        /**
         * The capacity of 5 limits how far the writer can run ahead of the mixer. The writer
         * blocks in put once the queue is full.
         */
        private val combineBuffer = LinkedBlockingQueue<SampleInfo>(5)

        /**
         * One silent stereo frame, so that reading through it keeps left and right in place.
         */
        private var dummyBuffer = SampleInfo(shortArrayOf(0, 0), -1)

        /**
         * Both slots start on the dummy buffer, so the first take immediately rotates in a queued
         * buffer.
         */
        private val currentBuffers = arrayOf(dummyBuffer, dummyBuffer)

        private var currentBufferOffset = 0

        private var currentBuffersIndex = 0
        // The silent dummy counts as read, so the first frame starts on the first queued buffer.
        private var lastBufferIndex = dummyBuffer.size - 1
        private var lastTakenTakeTime = 0L
        private var lastTakenPresentationTimeInNano = -1L

        var enableExternalTickTime = false

        var externalTickTime = 0L

        var muted = false

        val playState: Int
            get() = trackLock.read {
                if (tracks.contains(this)) AudioTrack.PLAYSTATE_PLAYING else AudioTrack.PLAYSTATE_STOPPED
            }

        val state
            get() = audioTrack.state

        val remainingCapacity
            get() = combineBuffer.remainingCapacity()

        /**
         * A negative take time means there is no timestamped buffer to extrapolate from.
         */
        val playbackPositionInNano: Long
            get() = synchronized(this) {
                if (lastTakenTakeTime >= 0)
                    /**
                     * The position is the last buffer's presentation time plus the time elapsed
                     * since that buffer was taken.
                     */
                    System.nanoTime() - lastTakenTakeTime + lastTakenPresentationTimeInNano
                else lastTakenPresentationTimeInNano
            }

        val presentationTimeInNanoseconds: Double
            get() =
                playbackHeadPosition * 1_000_000_000.0 / outputSampleRate

        fun play() {
            // The take time is reset only when the track was newly added to the set.
            if (playTrack(this)) {
                lastTakenTakeTime = -1
            }
        }

        fun stop() = stopTrack(this)

        fun flush() = combineBuffer.clear()

        fun reloadStaticData() {
            lastTakenTakeTime = -1
        }

        @SuppressWarnings("unused")
        fun release() {
        }

        /**
         * A negative index reads from the tail of the previous buffer. This lets interpolation
         * reach one sample back across a buffer boundary.
         */
        private fun take(index: Int): Short {
            var realPos = index + currentBufferOffset
            if (realPos < 0) {
                val info = currentBuffers[(currentBuffersIndex + 1) % 2]
                return info[info.size + realPos]
            }
            var access = currentBuffers[currentBuffersIndex]
            // Past the end of the current buffer, the other slot is refilled from the queue, as
            // often as needed to reach the position. The poll waits 1 ns at most, so the mixer
            // thread never blocks on an empty queue. It falls back to the silent dummy instead.
            while (realPos >= access.size) {
                currentBufferOffset -= access.size
                currentBuffersIndex = (currentBuffersIndex + 1) % 2
                currentBuffers[currentBuffersIndex] = combineBuffer.poll(1, NANOSECONDS) ?: dummyBuffer
                access = currentBuffers[currentBuffersIndex]

                // A dummy or unstamped buffer has a negative time. That sets the take time to -1,
                // and playbackPositionInNano then reports the last known position without
                // extrapolating. Both times change together for a reader on another thread.
                synchronized(this) {
                    if (access.presentationTimeUs >= 0) {
                        lastTakenPresentationTimeInNano = access.presentationTimeUs * 1000
                        lastTakenTakeTime = System.nanoTime()
                    } else {
                        lastTakenTakeTime = -1
                    }
                }

                realPos = index + currentBufferOffset
            }

            return access[realPos]
        }

        /**
         * The next frame continues right after the last sample the last frame covered. Source
         * data is therefore consumed continuously across calls.
         */
        private fun startNewIndex() {
            currentBufferOffset = lastBufferIndex + 1
        }

        internal fun get16BitSamples(buffer: ShortArray, destinationSampleRate: Int): Boolean {
            startNewIndex()
            // For example, a 44100 Hz track mixed to 48000 Hz gives an adjust of 0.91875. Output
            // frame 10 then reads source frames 9 and 10, weighting 0.1875 toward 10. The samples
            // are interleaved stereo, so each channel is read from its own place in the frames.
            val sampleRateAdjust: Float = sampleRate / destinationSampleRate.toFloat()

            val frameSize = buffer.size

            for (i in 0 until frameSize) {
                buffer[i] = if (sampleRateAdjust != 1f) {
                    // Linear interpolation between the two nearest source frames
                    val position = i / 2 * sampleRateAdjust
                    val weight = position - floor(position)
                    val floorPos = position.toInt() * 2 + i % 2
                    val ceilPos = ceil(position).toInt() * 2 + i % 2

                    (take(floorPos) * (1 - weight) + take(ceilPos) * weight).toInt().toShort()
                } else {
                    take(i)
                }

                if (muted) {
                    buffer[i] = 0
                }
            }
            // The end is taken from the frame count, not from the last sample read, because
            // interpolation reads one source frame beyond the time a frame covers: at 44100 Hz, 960
            // output frames cover 882 source frames.
            lastBufferIndex = currentBufferOffset + (frameSize / 2 * sampleRateAdjust).roundToInt() * 2 - 1
            return true
        }

        fun write(audioData: ShortArray, presentationTimeUs: Long): Int {
            // When external tick time is enabled, data older than the tick minus one track buffer
            // duration is dropped. Otherwise the put blocks while 5 buffers are already queued.
            if (!enableExternalTickTime || presentationTimeUs * 1000 >= externalTickTime - bufferTime) {
                combineBuffer.put(SampleInfo(audioData, presentationTimeUs))
            }
            return audioData.size
        }
    }

    enum class State(val value: Int) {
        PAUSED(AudioTrack.PLAYSTATE_PAUSED),
        PLAYING(AudioTrack.PLAYSTATE_PLAYING),
        STOPPED(AudioTrack.PLAYSTATE_STOPPED);

        companion object {
            /**
             * Any state other than the three known values throws a RuntimeException.
             */
            operator fun get(value: Int) = when (value) {
                STOPPED.value -> STOPPED
                PAUSED.value -> PAUSED
                PLAYING.value -> PLAYING
                else -> throw  RuntimeException()
            }
        }
    }

    companion object {
        val instance = MultiAudio()
        const val MAX_POSSIBLE_SAMPLE_RATE = 384000

        @JvmStatic
        fun createTrack(sampleRate: Int): Track = MultiAudio.instance.internalCreateTrack(sampleRate)

        @JvmStatic
        /**
         *
         * This function mix two samples together.
         *
         * the audio level can be adjusted/inverted.
         *
         * @param level range -1...1 -1 turn off, 0 play both at normal level, 1 duck the other sample equal to this sample.
         *
         */
        fun mixSample(result: ShortArray, samplesToAdd: ShortArray, level: Float = 0f) {
            if (result.size != samplesToAdd.size) {
                throw IllegalArgumentException("array size must be equal")
            }

            for (i in result.indices) {
                result[i] = mixSample(result[i], samplesToAdd[i], level).toShort()
            }
        }

        /**
         *
         * This function mix two samples together.
         * Mixing will clip the result.
         * This is a simple summarize saturate curve.
         *
         * the audio level can also be adjusted/inverted.
         *
         * @param level range -1...1 -1 turn off, 0 play both at normal level, 1 duck the other sample equal to this sample.
         *
         */
        @JvmStatic
        fun mixSample(firstSample: Short, secondSample: Short, level: Float = 0f): Int {

            // With level 0.5, the first sample is scaled by 0.5 and the second by 1.5 capped to 1.
            // With level -1, the first is scaled by 2 capped to 1 and the second by 0, which
            // silences it.
            val firstSampleLevel = (1f - level).butMax(1f)
            val secondSampleLevel = (1f + level).butMax(1f)

            // Shift samples into the unsigned range by adding max value + 1
            val first = (firstSample * firstSampleLevel).roundToInt() + Short.MAX_VALUE + 1
            // For 0 and 0 the shifted values are 32768 and 32768. The quiet branch then gives
            // 32768*32768/32768 = 32768, which shifts back to 0.
            val second = (secondSample * secondSampleLevel).roundToInt() + Short.MAX_VALUE + 1

            val result = if (first >= Short.MAX_VALUE + 1 && second >= Short.MAX_VALUE + 1) {
                // Both shifted inputs are at or above 32768, so both samples are non-negative.
                // Here 2*(a+b) - a*b/32768 - 65536 is the standard loud-region mix formula. For a
                // = b = 49152 (both 16384), this gives 196608 - 73728 - 65536 = 57344, which
                // shifts back to 24576. The Long product keeps a*b (up to about 2^32) from
                // overflowing Int.
                2 * (first + second) - (first.toLong() * second / 32768).toInt() - 65536
            } else (first * second) / (Short.MAX_VALUE + 1)

            // Clamp result to short range
            return if (result == Short.MAX_VALUE + 1 + Short.MAX_VALUE + 1) Short.MAX_VALUE.toInt()
            else clamp(result - Short.MAX_VALUE - 1, Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        }
    }
}
