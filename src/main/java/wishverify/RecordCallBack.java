package wishverify;

import java.io.File;

/**
 * Events of one recording, in order: start, progress per buffer read, then stop and finish, or an error.
 */
public interface RecordCallBack {
    void onStartRecord();

    void onRecordProgress(long durationMs, int dbLevel);

    void onStopRecord();

    void onError(AudioRecordException e);

    /**
     * WavAudioRecorder passes Z7000 and the recorded audio length in milliseconds as cost.
     */
    void onFinishRecord(String errorCode, File voiceFile, long cost);
}
