/*
 * Drives VoiceFacade end to end under Robolectric, with ShadowAudioRecord fed from an in-memory
 * Microphone so each recording gets exactly the bytes a test chooses. Each test feeds PCM, starts
 * a recording through record, waits until the microphone has handed every byte over, then stops or
 * cancels. It then checks the VoiceResponses collected in responses and the WAV file in the cache
 * directory. The tests cover the meta info JSON, the WAV header and data, the duration and
 * loudness checks, cancel, and failures at start.
 */
package com.alipay.voice.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceFacadeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every response the facade passes to its callback; record clears it before each
     * recording.
     */
    private final List<VoiceResponse> responses = new ArrayList<>();
    private final Microphone microphone = new Microphone();
    private File file;

    /** Hands the fed audio over once, then reads 0. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Starts empty so any read before feed returns 0.
         */
        private ByteBuffer audio = ByteBuffer.allocate(0);

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Hands over at most size bytes; once the fed audio is used up every read returns 0,
            // which the recorder's loop skips.
            int read = Math.min(size, audio.remaining());
            audio.get(data, offset, read);
            return read;
        }

        /**
         * Replaces any earlier audio rather than appending to it.
         */
        synchronized void feed(byte[] pcm) {
            audio = ByteBuffer.wrap(pcm);
        }

        synchronized boolean isEmpty() {
            return !audio.hasRemaining();
        }
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(microphone);
        file = new File(context.getCacheDir(), "voice.wav");
    }

    /** 16-bit PCM, a tone of the given amplitude (0 for silence). */
    private static byte[] audio(int millis, int sampleRate, int channels, int amplitude) {
        // Bytes = sampleRate / 1000 × channels × 2 × millis, e.g. 8000 Hz, 2 channels and 2000 ms
        // give 64000 bytes, which is 2000 ms at 32000 bytes per second; the integer division needs
        // a rate that is a multiple of 1000.
        ByteBuffer pcm = ByteBuffer.allocate(sampleRate / 1000 * channels * 2 * millis).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // One little-endian short per step of 0.1 radians; an amplitude of 0 yields all-zero
            // silence.
            pcm.putShort((short) (amplitude * Math.sin(i * 0.1)));
        }
        return pcm.array();
    }

    /** Records pcm until the microphone has handed it all over; extra holds key/value pairs. */
    private VoiceFacade record(byte[] pcm, String... keyValues) throws InterruptedException {
        Map<String, String> extra = new HashMap<>();
        // The file path is always set; keyValues are read two at a time and put after it.
        extra.put(VoiceFacade.ZIM_EXT_PARAMS_KEY_FILE_PATH, file.getPath());
        for (int i = 0; i < keyValues.length; i += 2) {
            extra.put(keyValues[i], keyValues[i + 1]);
        }
        responses.clear();
        // Fed before the facade starts so the reader thread finds the audio on its first read.
        microphone.feed(pcm);
        VoiceFacade facade = new VoiceFacade(context);
        facade.startRecord("zim-1", extra, responses::add);
        // Empty means the reader has taken every byte, though the last buffer may not be written
        // yet; WavAudioRecorder.stop joins the reader before finishing the file.
        while (!microphone.isEmpty()) {
            Thread.sleep(5);
        }
        return facade;
    }

    private VoiceResponse onlyResponse() {
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    @Test
    public void metaInfoNamesAppAndDevice() {
        // Gives the shadow package manager a known app version for the meta info to report.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.4.1";
        JSONObject meta = JSON.parseObject(VoiceFacade.getMetaInfo(context));
        assertEquals("1.0.0", meta.getString("voiceSdkVersion"));
        assertEquals("android", meta.getString("deviceType"));
        assertEquals(context.getPackageName(), meta.getString("appName"));
        assertEquals("2.4.1", meta.getString("appVersion"));
        assertEquals(Build.MODEL, meta.getString("deviceModel"));
        assertEquals(Build.VERSION.RELEASE, meta.getString("osVersion"));
    }

    @Test
    public void recordAndStopAnswersWithTheWav() throws Exception {
        byte[] pcm = audio(2000, 8000, 2, 10000);
        // Stereo at 8000 Hz to match the pcm above; the bit depth is left unset, and the header
        // checks below expect 16.
        record(pcm, VoiceFacade.ZIM_EXT_PARAMS_KEY_CHANNEL_COUNT, "2", VoiceFacade.ZIM_EXT_PARAMS_KEY_SAMPLE_RATE, "8000").stopRecord();

        VoiceResponse response = onlyResponse();
        assertEquals(1000, response.code);
        assertEquals("Z7000", response.reason);
        assertEquals("zim-1", response.msg);
        assertEquals(file.getAbsolutePath(), response.voiceContent);
        // 64000 bytes at 32000 bytes per second.
        assertEquals(2000, response.durationMills);
        assertTrue(response.maxDbLevel > 0);
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size covers everything after its first 8 bytes: 36 header bytes plus 64000 data
        // bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        // Byte rate 8000 × 4, then block align of 2 channels × 2 bytes.
        assertEquals(32000, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(pcm.length, header.getInt(40));
        // The data chunk must equal the fed PCM byte for byte, so no buffer was dropped or
        // reordered.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    private void assertChecked(int code, String reason, byte[] pcm, String key, String value) throws Exception {
        record(pcm, key, value).stopRecord();
        VoiceResponse response = onlyResponse();
        assertEquals(code, response.code);
        assertEquals(reason, response.reason);
        // Only an accepted recording keeps its file; each failed check must leave none.
        assertEquals(code == 1000, file.exists());
    }

    @Test
    public void checksAnswerTheirReason() throws Exception {
        byte[] tone = audio(2000, 16000, 1, 10000);
        byte[] silence = audio(2000, 16000, 1, 0);
        // A 2-second tone against a max time of 1 must fail with Z7007.
        assertChecked(1001, "Z7007", tone, VoiceFacade.ZIM_EXT_PARAMS_KEY_RECORD_MAX_TIME, "1");
        // Silence stays at level 0, below a minimum of 40.
        assertChecked(1001, "Z7008", silence, VoiceFacade.ZIM_EXT_PARAMS_KEY_MIN_DB, "40");
        // 2 seconds of audio against a minimum time of 3.
        assertChecked(1001, "Z7006", tone, VoiceFacade.ZIM_EXT_PARAMS_KEY_RECORD_MIN_TIME, "3");
        // the loudest buffer counts, not the last one
        byte[] toneThenSilence = Arrays.copyOf(tone, tone.length * 2);
        // copyOf fills the added half with zeros, so this recording ends in 2 seconds of silence
        // yet must still pass.
        assertChecked(1000, "Z7000", toneThenSilence, VoiceFacade.ZIM_EXT_PARAMS_KEY_MIN_DB, "40");
    }

    @Test
    public void cancelAnswersNothingAndDeletesTheFile() throws Exception {
        VoiceFacade facade = record(audio(1000, 16000, 1, 10000));
        // Cancel comes before stop: the later stop must answer nothing, and the file must be gone.
        facade.cancelRecord();
        facade.stopRecord();
        assertTrue(responses.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void startFailuresAnswer1001() throws Exception {
        // A sample rate of 1 makes the recorder fail at start with Z7001 before any file is
        // created, so empty pcm is enough.
        record(new byte[0], VoiceFacade.ZIM_EXT_PARAMS_KEY_SAMPLE_RATE, "1");
        assertEquals(1001, onlyResponse().code);
        assertEquals("Z7001", onlyResponse().reason);
        assertFalse(file.exists());

        responses.clear();
        Map<String, String> extra = new HashMap<>();
        // The path lies under voice.wav, which the assertion above shows does not exist, so no
        // directory is there to hold the file.
        extra.put(VoiceFacade.ZIM_EXT_PARAMS_KEY_FILE_PATH, new File(file, "voice.wav").getPath());
        // Here startRecord itself returns null and answers Z7002 at once, so no wait on the
        // microphone is needed.
        assertNull(new VoiceFacade(context).startRecord("zim-1", extra, responses::add));
        assertEquals(1001, onlyResponse().code);
        assertEquals("Z7002", onlyResponse().reason);
    }
}
