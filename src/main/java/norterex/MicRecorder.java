/*
 * Records microphone audio into memory on a background daemon thread and returns it as WAV bytes.
 * start opens the first usable input format and sizes the data cap from the setting. It then
 * publishes line, buffer, format and thread under the object lock before capture begins. stop and
 * cancel set the stop flag, close the line so a blocked read returns, join the thread and clear
 * state with reset. The capture loop ends at the cap and then runs the limit callback on the
 * capture thread. The mutable fields are read and written only while synchronized on the instance.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MicRecorder {

    /**
     * Read in each start call, so a changed limit applies to the next recording only.
     */
    private static final PropDescBase maxBytesSetting = new MaxRecordingBytesSetting();
    /**
     * Tried in order by openLine, 44.1 kHz before 16 kHz; both are 16-bit signed little-endian
     * mono, so each frame is 2 bytes.
     */
    private static final List<AudioFormat> SUPPORTED_FORMATS = List.of(
        new AudioFormat(44100f, 16, 1, true, false),
        new AudioFormat(16000f, 16, 1, true, false)
    );

    @Nullable
    private TargetDataLine line;
    @Nullable
    private Thread captureThread;
    @Nullable
    private ByteArrayOutputStream buffer;
    @Nullable
    private AudioFormat format;
    @Nullable
    private IOException captureError;
    /**
     * Set by stop and cancel; the capture loop polls it, and it also keeps an exception caused by
     * closing the line from being recorded as an error.
     */
    private boolean stopRequested;

    public static int maxDataBytes(@NotNull AudioFormat format) {
        // 44 bytes are left for the WAV header; the rest is rounded down to whole frames.
        var doubleCap = maxBytesSetting.getValue();
        // With the default 24,900,000 and a 2-byte frame: (24,900,000 - 44) / 2 * 2 = 24,899,956
        // data bytes.
        return (doubleCap - 44) / format.getFrameSize() * format.getFrameSize();
    }

    /**
     * Wraps the raw PCM in an audio stream whose length is given in frames (bytes divided by frame
     * size) and lets AudioSystem write the WAVE header and data into memory.
     */
    @NotNull
    static byte[] toWav(@NotNull byte[] pcm, @NotNull AudioFormat format) throws IOException {
        try (
            ByteArrayInputStream audio = new ByteArrayInputStream(pcm);
            AudioInputStream stream = new AudioInputStream(audio, format, pcm.length / format.getFrameSize());
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, output);
            return output.toByteArray();
        }
    }

    /**
     * Opens the line and builds the thread before taking the lock; if a recording is already
     * active, the newly opened line is closed and IllegalStateException is thrown, leaving the
     * running recording untouched.
     */
    public void start(@NotNull Runnable onLimitReached) throws IOException {
        var opened = openLine();
        var capLimit = maxDataBytes(opened.format());
        var data = new ByteArrayOutputStream();        
        var thread = new Thread(
            () -> captureLoop(opened.line(), data, capLimit, onLimitReached),
            "norterex-agent-microphone");
        thread.setDaemon(true);

        synchronized (this) {
            if (captureThread != null) {
                opened.line().close();
                throw new IllegalStateException("Recorder already started.");
            }

            line = opened.line();
            format = opened.format();
            buffer = data;            
            captureThread = thread;
            captureError = null;
            stopRequested = false;
        }
        // The line and thread are started only after the fields are published, so a stop or cancel
        // from then on finds them.
        opened.line().start();
        thread.start();
    }

    /**
     * Throws IllegalStateException when no recording is active; a capture error stored by the
     * thread is thrown instead of returning audio.
     */
    @NotNull
    byte[] stop() throws IOException {
        Thread thread;
        @Nullable TargetDataLine currentLine;
        ByteArrayOutputStream data;
        AudioFormat currentFormat;
        synchronized (this) {
            thread = captureThread;
            currentLine = line;
            data = buffer;
            currentFormat = format;
            if (thread == null || currentLine == null || data == null || currentFormat == null) {
                throw new IllegalStateException("Recorder has not been started.");
            }
            stopRequested = true;
        }

        closeLine(currentLine);

        awaitThread(thread);

        // Taken only after the join, so the capture thread can no longer be writing to the buffer.
        byte[] recorded = data.toByteArray();
        IOException error;
        synchronized (this) {
            error = captureError;
            reset();
        }
        if (error != null) {
            throw error;
        }
        return toWav(recorded, currentFormat);
    }

    /**
     * Like stop, but discards the audio, does nothing harmful when no recording is active, and on
     * an interrupted join restores the interrupt flag instead of throwing.
     */
    void cancel() {
        Thread thread;
        @Nullable TargetDataLine currentLine;
        synchronized (this) {
            thread = captureThread;
            currentLine = line;
            stopRequested = true;
        }

        closeLine(currentLine);

        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        synchronized (this) {
            reset();
        }
    }

    private void captureLoop(
        @NotNull TargetDataLine line,
        @NotNull ByteArrayOutputStream data,
        int maxDataBytes,
        @NotNull Runnable onLimitReached
    ) {
        var chunk = new byte[8192];
        try {
            while (!isStopRequested() && data.size() < maxDataBytes) {
                // Each read is limited to the remaining room, so the buffer ends exactly at
                // maxDataBytes; for example, with 1,000 bytes left only 1,000 of the 8,192-byte
                // chunk are requested.
                int count = line.read(chunk, 0, Math.min(chunk.length, maxDataBytes - data.size()));
                if (count > 0) {
                    data.write(chunk, 0, count);
                }
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                // An exception after a stop request comes from the line being closed and is not
                // recorded; only the first failure is kept for stop to throw.
                if (!stopRequested && captureError == null) {
                    captureError = new IOException("Failed to capture microphone input.", e);
                }
            }
        } finally {
            // Closing here also releases the line when the loop ends by reaching the limit or by
            // failing, cases where stop has not closed it yet.
            closeLine(line);
        }

        // The callback fires only when the cap was filled exactly, not after a stop or failure
        // that ended short of it, and it runs on the capture thread.
        boolean reachedLimit = data.size() == maxDataBytes;
        if (reachedLimit) {
            onLimitReached.run();
        }
    }

    private boolean isStopRequested() {
        synchronized (this) {
            return stopRequested;
        }
    }

    private void awaitThread(@NotNull Thread thread) throws IOException {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while stopping microphone capture.", e);
        }
    }

    private void reset() {
        this.line = null;
        this.captureThread = null;
        this.buffer = null;
        this.format = null;
        this.captureError = null;
        this.stopRequested = false;
    }

    /**
     * Unsupported formats are skipped; an open failure is remembered and the next format tried. If
     * none opens, the last failure is thrown, or a generic error when every format was
     * unsupported.
     */
    @NotNull
    private static OpenedLine openLine() throws IOException {
        IOException lastFailure = null;
        for (var candidate : SUPPORTED_FORMATS) {
            try {
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, candidate);
                if (!AudioSystem.isLineSupported(info)) {
                    continue;
                }

                TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(candidate);
                return new OpenedLine(line, candidate);
            } catch (LineUnavailableException | RuntimeException e) {
                lastFailure = new IOException("Could not open microphone input.", e);
            }
        }

        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new IOException("No supported microphone input format is available.");
    }

    /**
     * Called by stop, cancel and the capture thread, possibly on the same line; an
     * IllegalStateException from stop is ignored so that close still runs.
     */
    private static void closeLine(@Nullable TargetDataLine line) {
        if (line == null) {
            return;
        }
        try {
            line.stop();
        } catch (IllegalStateException ignored) {
        }
        line.close();
    }
}
