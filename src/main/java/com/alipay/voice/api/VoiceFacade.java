/*
 * Records microphone audio to a WAV file and reports the outcome to a caller's IVoiceCallBack.
 * startRecord reads limits and format values from the extra map, creates the target file and
 * starts a WavAudioRecorder with a fresh RecordCallBack. That callback tracks the peak level and
 * when the level first reached miniDB. When recording finishes, it checks maximum length, loudness
 * and minimum length, and sends a VoiceResponse. The shared fields context, callBack and recorder
 * act as a liveness flag: stopRecord, onError and destroy clear them, and a finish event arriving
 * after that deletes the file instead of reporting.
 */
package com.alipay.voice.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import wishverify.AudioRecordException;
import wishverify.AudioRecorder;
import wishverify.FileUtils;
import wishverify.RecordCallBack;
import wishverify.WavAudioRecorder;

public class VoiceFacade implements IVoiceControl {

    /**
     * Keys read from startRecord's extra map; every value except the file path is parsed as a
     * decimal integer.
     */
    public static final String ZIM_EXT_PARAMS_KEY_CHANNEL_COUNT = "ext_params_channel_count";
    public static final String ZIM_EXT_PARAMS_KEY_SAMPLE_RATE = "ext_params_sample_rate";
    public static final String ZIM_EXT_PARAMS_KEY_BIT = "ext_params_bit_rate";
    public static final String ZIM_EXT_PARAMS_KEY_MIN_DB = "ext_params_mini_db";
    /**
     * The value is in seconds; startRecord multiplies it by 1000.
     */
    public static final String ZIM_EXT_PARAMS_KEY_RECORD_MAX_TIME = "ext_params_max_time";
    public static final String ZIM_EXT_PARAMS_KEY_RECORD_MIN_TIME = "ext_params_min_time";
    public static final String ZIM_EXT_PARAMS_KEY_FILE_PATH = "ext_params_file_path";
    public Context context;
    public String zimID;
    public IVoiceCallBack callBack;
    /**
     * Limits in milliseconds, where a negative value skips the check; an absent key yields -1000
     * after the seconds-to-ms scaling.
     */
    public long maxTime = -1;
    public long miniTime = -1;
    /**
     * Loudness threshold: at 0 or below, the Z7008 check is skipped, but progress still marks the
     * first sample at or above it.
     */
    public int miniDB = -1;

    public static void install(Context context) {

    }

    /**
     * appName is set before the package lookup, so a lookup failure leaves only appVersion null; a
     * serialisation failure returns an empty string.
     */
    public static String getMetaInfo(Context context) {
        VoiceMetaInfo metaInfo = new VoiceMetaInfo();
        metaInfo.setVoiceSdkVersion("1.0.0").setDeviceType("android");
        try {
            metaInfo.setAppName(context.getPackageName()).setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        metaInfo.setOsVersion(Build.VERSION.RELEASE).setDeviceModel(Build.MODEL);
        String metaInfoStr = "";
        try {
            metaInfoStr = JSON.toJSONString(metaInfo);
        } catch (Throwable throwable) {
            // ignore
        }
        return metaInfoStr;
    }

    /**
     * Falls back to defaultVal for a null map, empty key, missing or empty value, or text that
     * parseInt rejects; for example "8000" gives 8000 and "abc" gives the default.
     */
    private int convertParamVal(Map<String, String> extra, String key, int defaultVal) {
        if (null == extra || TextUtils.isEmpty(key)) {
            return defaultVal;
        }
        String val = extra.get(key);
        if (TextUtils.isEmpty(val)) {
            return defaultVal;
        }
        try {
            defaultVal = Integer.parseInt(val);
        } catch (Throwable e) {
            // ignore
        }
        return defaultVal;
    }

    /**
     * A null response becomes a failure (code 1001); a non-empty errorCode overrides reason, and
     * msg always carries zimID. The response is logged even when no callback remains to receive
     * it.
     */
    private void sendResponse(VoiceResponse response, String errorCode) {
        if (null == response) {
            response = new VoiceResponse();
            response.code = 1001;
        }
        if (!TextUtils.isEmpty(errorCode)) {
            response.reason = errorCode;
        }
        response.msg = zimID;
        recordEvent("VoiceFacade", "type", "voiceResponse", "response", response.toString());
        if (callBack != null) {
            callBack.onVoiceResponse(response);
        }
    }

    public String audioPath = null;

    public AudioRecorder recorder = null;

    /**
     * Keeps the application context when one is given; a null context stays null.
     */
    public VoiceFacade(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
        }
        this.context = context;
    }

    /**
     * Returns this as the control handle, or null after reporting Z7002 when the file cannot be
     * created. Defaults are 1 channel, 16000 sample rate and 16 for the bit value.
     */
    public IVoiceControl startRecord(String zimID, Map<String, String> extra, IVoiceCallBack callBack) {
        this.callBack = callBack;
        this.zimID = zimID;
        int channel = convertParamVal(extra, ZIM_EXT_PARAMS_KEY_CHANNEL_COUNT, 1);
        int sampleRate = convertParamVal(extra, ZIM_EXT_PARAMS_KEY_SAMPLE_RATE, 16000);
        int bitRate = convertParamVal(extra, ZIM_EXT_PARAMS_KEY_BIT, 16);
        miniDB = convertParamVal(extra, ZIM_EXT_PARAMS_KEY_MIN_DB, 0);
        // For example "10" becomes 10000 ms.
        maxTime = 1000 * convertParamVal(extra, ZIM_EXT_PARAMS_KEY_RECORD_MAX_TIME, -1);
        miniTime = 1000 * convertParamVal(extra, ZIM_EXT_PARAMS_KEY_RECORD_MIN_TIME, -1);
        // With a null map, audioPath keeps any value from an earlier call on this instance.
        if (extra != null) {
            audioPath = extra.get(VoiceFacade.ZIM_EXT_PARAMS_KEY_FILE_PATH);
        }
        if (audioPath == null) {
            // Default file: cache directory plus the current time in milliseconds with a .wav
            // suffix.
            audioPath = context.getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".wav";
        }
        File audioFile = new File(audioPath);
        try {
            // An existing file is not an error here; only an IOException aborts.
            audioFile.createNewFile();
        } catch (IOException e) {
            sendResponse(null, "Z7002");
            return null;
        }
        recorder = provideAudioRecorder("wav");
        // The callback is attached before start so that the first progress events reach it.
        recorder.setRecordCallBack(getCallBack());
        recorder.start(audioPath, channel, sampleRate, bitRate);
        return this;
    }

    @Override
    public void stopRecord() {
        // The recorder is stopped before context is cleared; onFinishRecord treats a null context
        // as a reason to discard the file.
        recordEvent("VoiceFacade", "type", "stopRecord");
        if (null != recorder) {
            ((WavAudioRecorder) recorder).stop();
        }
        context = null;
    }

    @Override
    public void cancelRecord() {
        // Unlike stopRecord, this leaves context and callBack in place.
        recordEvent("VoiceFacade", "type", "cancelRecord");
        if (null != recorder) {
            ((WavAudioRecorder) recorder).cancel();
        }
    }

    /**
     * Only "wav" yields a recorder; any other format returns null.
     */
    public AudioRecorder provideAudioRecorder(String format) {
        switch (format) {
            case "wav":
                return new WavAudioRecorder();
            default:
                return null;
        }
    }


    /**
     * Each call builds a new object, so peak and timing counters start fresh for every recording.
     */
    public RecordCallBack getCallBack() {
        return new RecordCallBack() {
            // maxDb is the peak level seen; dbLevelMatchDuration is -1 until a sample reaches
            // miniDB; innerExit marks an error so that a later finish discards the file.
            public int maxDb = 0;
            public long dbLevelMatchDuration = -1;
            public long durationMills = 0;
            public volatile boolean innerExit = false;

            @Override
            public void onStartRecord() {

            }

            public void onPauseRecord() {

            }

            public void onResumeRecord() {

            }

            @Override
            public void onRecordProgress(long durationMs, int dbLevel) {
                maxDb = Math.max(maxDb, dbLevel);
                durationMills = durationMs;
                // Keeps the first matching time; a match at 0 ms can be replaced by a later one.
                // With miniDB 30 and samples (0,10), (500,35), (1000,40), the result is 500.
                if ((dbLevelMatchDuration <= 0)&&dbLevel>=miniDB) {
                    dbLevelMatchDuration = durationMs;
                }
            }

            @Override
            public void onStopRecord() {

            }

            @Override
            public void onError(AudioRecordException e) {
                recordEvent("VoiceFacade", "type", "onError", "exception", Log.getStackTraceString(e));
                sendResponse(null, e.getReason());
                // innerExit is set before stopRecord so that any finish event this triggers
                // deletes the file rather than sending a second response.
                innerExit = true;
                stopRecord();
                destroy();
            }

            @Override
            public void onFinishRecord(String errorCode, File voiceFile, long cost) {
                recordEvent("VoiceFacade", "type", "onFinishRecord");
                // Any cleared field or an earlier error means the attempt was torn down, so the
                // file is dropped silently.
                if (context == null || callBack == null || recorder == null || innerExit) {
                    FileUtils.delete(voiceFile);
                    return;
                }
                VoiceResponse response = getVoiceResponse(errorCode, voiceFile, cost);
                sendResponse(response, response.reason);
            }

            // Checks run in a fixed order: max length, then loudness, then min length. The first
            // failure sets the reason and deletes the file; otherwise the recorder's errorCode
            // stands. voiceContent still holds the path of a deleted file.
            private VoiceResponse getVoiceResponse(String errorCode, File voiceFile, long cost) {
                String reason = null;
                // For example, maxTime 10000 with cost 12000 gives Z7007.
                if ((maxTime >= 0) && (maxTime < cost)) {
                    reason = "Z7007";
                    FileUtils.delete(voiceFile);
                }
                if (miniDB > 0 && reason == null && maxDb < miniDB) {
                    reason = "Z7008";
                    FileUtils.delete(voiceFile);
                }
                if (miniTime >= 0 && reason == null) {
                    // With miniTime 2000, cost 5000 and a first match at 3500, the difference is
                    // 1500, giving Z7006. If no match occurred, -1 makes the span 5001, so the
                    // check passes.
                    if ((miniTime > (cost - dbLevelMatchDuration))) {
                        reason = "Z7006";
                        FileUtils.delete(voiceFile);
                    }

                }
                reason = (reason == null) ? errorCode : reason;
                VoiceResponse response = new VoiceResponse();
                response.reason = reason;
                response.voiceContent = (null == voiceFile ? null : voiceFile.getAbsolutePath());
                response.voiceMD5 = null;
                response.durationMills = cost;
                response.maxDbLevel = maxDb;
                response.dbLevelMatchDurationMills = dbLevelMatchDuration;
                // Only reason Z7000 counts as success.
                response.code = "Z7000".equals(reason) ? 1000 : 1001;
                return response;
            }

            public boolean canBeginRecord() {
                return true;
            }

        };
    }

    /**
     * After this, sendResponse delivers nothing and onFinishRecord discards the file; zimID and
     * the limits are kept.
     */
    public void destroy() {
        context = null;
        callBack = null;
        recorder = null;
    }


    /**
     * Callers pass alternating keys and values; logging failures are swallowed so they cannot
     * interrupt recording.
     */
    public void recordEvent(String module, String... params) {
        try {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, module, params);
        } catch (Throwable throwable) {
            //ignore
        }
    }
}
