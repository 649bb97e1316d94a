/*
 * Captures microphone PCM through Android's AudioRecord and streams it into a WAV file whose
 * 44-byte header is written twice: as a zero-size placeholder in start, then with the real sizes
 * in stop. start configures and starts the microphone, opens the file and launches a reader thread
 * that appends each buffer, counts dataBytes and reports progress. stop and cancel both go through
 * end, which halts and joins that thread and releases the microphone only on the first call.
 * Failures at any stage go to the callback's onError with Z7001 or Z7003, so setRecordCallBack
 * must be called before start.
 */
package wishverify;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the microphone as PCM into a WAV file: start opens the microphone and reads it on a
 * thread of its own, stop completes the file and reports it, cancel deletes it.
 */
public class WavAudioRecorder implements AudioRecorder {
    /**
     * The audio data starts at this offset, and the RIFF size field is HEADER_SIZE - 8 +
     * dataBytes.
     */
    private static final int HEADER_SIZE = 44;

    private RecordCallBack callBack;
    private File file;
    private RandomAccessFile out;
    private AudioRecord audioRecord;
    private Thread thread;
    /**
     * Volatile because stop or cancel clears it on the caller's thread while the reader thread
     * polls it on each loop.
     */
    private volatile boolean recording;
    /**
     * Guarded by this object's monitor in end, so only one call among stop and cancel gets to
     * release the microphone and act on the file.
     */
    private boolean ended;
    private int channels;
    private int sampleRate;
    private int bits;
    /**
     * Audio bytes written after the header; it drives both durationMs and the sizes stop writes
     * into the header.
     */
    private long dataBytes;

    @Override
    public void setRecordCallBack(RecordCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void start(String path, int channel, int sampleRate, int bitRate) {
        this.file = new File(path);
        // Any channel value other than 2 means mono, and any bitRate other than 8 means 16-bit, so
        // the buffer size, header and level all use one of these two settings.
        this.channels = channel == 2 ? 2 : 1;
        this.sampleRate = sampleRate;
        this.bits = bitRate == 8 ? 8 : 16;
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // AudioRecord reports a negative error code when the platform rejects the combination, for
        // example a sample rate of 1, which the check below turns into Z7001.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        try {
            if (bufferSize <= 0) {
                throw new IllegalArgumentException("no buffer size for " + sampleRate + " Hz");
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialised");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone not started");
            }
        } catch (RuntimeException e) {
            // Covers the size check, the constructor and startRecording; the method returns before
            // the file is opened, so no file is created after a Z7001.
            fail("Z7001", e);
            return;
        }
        try {
            out = new RandomAccessFile(file, "rw");
            // Truncates any earlier recording at the same path; the placeholder header then leaves
            // the write position at byte 44, where read appends the audio.
            out.setLength(0);
            writeHeader();
        } catch (IOException e) {
            fail("Z7003", e);
            return;
        }
        // Set before the thread starts so the read loop does not exit at once.
        recording = true;
        callBack.onStartRecord();
        final byte[] buffer = new byte[bufferSize];
        thread = new Thread(() -> read(buffer), "WavAudioRecorder");
        thread.start();
    }

    private void read(byte[] buffer) {
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code; the loop ends but recording stays
            // true, so end still runs in full on a later stop or cancel.
            if (read < 0) {
                fail("Z7003", new IOException("microphone read returned " + read));
                return;
            }
            // A read of 0 bytes loops again without writing or reporting progress.
            if (read == 0) {
                continue;
            }
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                fail("Z7003", e);
                return;
            }
            dataBytes += read;
            // Progress is reported on the reader thread, with the running duration and the level
            // of this buffer alone.
            callBack.onRecordProgress(durationMs(), dbLevel(buffer, read));
        }
    }

    /**
     * Completes the file, then reports it before returning. A second stop does nothing.
     */
    public void stop() {
        // end joins the reader first, so the final buffer is in the file and dataBytes is final
        // before the header is rewritten.
        if (!end()) {
            return;
        }
        try {
            if (out != null) {
                try {
                    // Overwrites the placeholder at offset 0 with sizes from the final dataBytes;
                    // the finally closes the file even if that write fails.
                    writeHeader();
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            fail("Z7003", e);
        }
        callBack.onStopRecord();
        callBack.onFinishRecord("Z7000", file, durationMs());
    }

    /**
     * Ends the recording and deletes its file, with no finish event.
     */
    public void cancel() {
        if (!end()) {
            return;
        }
        try {
            if (out != null) {
                // Closed before the delete below so no open handle remains on the file.
                out.close();
            }
        } catch (IOException e) {
            // the file is deleted anyway
        }
        FileUtils.delete(file);
    }

    /**
     * Ends the reading and releases the microphone; true only for the first call.
     */
    private boolean end() {
        // Cleared before the join so the reader loop can finish its current read and exit.
        recording = false;
        // The join is skipped when end runs on the reader thread itself, which would otherwise
        // wait on itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The flag is checked after the join, so a second call still waits for the reader but then
        // returns false.
        synchronized (this) {
            if (ended) {
                return false;
            }
            ended = true;
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        return true;
    }

    private void fail(String reason, Throwable cause) {
        callBack.onError(new AudioRecordException(reason, cause));
    }

    private long durationMs() {
        // Bytes per second, e.g. 8000 Hz × 2 channels × 16 bits / 8 = 32000, so 64000 data bytes
        // give 2000 ms; a rate of 0 gives 0.
        long byteRate = (long) sampleRate * channels * bits / 8;
        return byteRate > 0 ? dataBytes * 1000 / byteRate : 0;
    }

    /**
     * 10·log10 of the buffer's mean square sample on the 16-bit scale: 0 for silence, about 90 at
     * full scale.
     */
    private int dbLevel(byte[] buffer, int length) {
        int step = bits / 8;
        double sum = 0;
        int count = 0;
        for (int i = 0; i + step <= length; i += step) {
            // 8-bit samples are unsigned around 128 and shifted left 8 onto the 16-bit scale;
            // 16-bit samples are little-endian, the low byte masked and the high byte's sign kept.
            // The loop bound skips a trailing odd byte.
            int sample = bits == 8 ? ((buffer[i] & 0xff) - 128) << 8 : (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += (double) sample * sample;
            count++;
        }
        double meanSquare = count == 0 ? 0 : sum / count;
        // A sine of amplitude 10000 has a mean square near 5·10^7, giving about 77; mean squares
        // below 1 give 0 rather than a negative value.
        return meanSquare < 1 ? 0 : (int) Math.round(10 * Math.log10(meanSquare));
    }

    /**
     * The 44-byte RIFF header of 8 or 16-bit PCM, its sizes from the data written so far.
     */
    private void writeHeader() throws IOException {
        // Bytes per sample frame, e.g. 2 channels × 16 bits / 8 = 4; the byte rate is sampleRate
        // times this.
        int blockAlign = channels * bits / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // A fmt chunk length of 16 and format 1 mark uncompressed PCM.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (HEADER_SIZE - 8 + dataBytes))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bits)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        // Seeking to 0 lets stop rewrite the header after the data has been appended.
        out.seek(0);
        out.write(header.array());
    }
}
