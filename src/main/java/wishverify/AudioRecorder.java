package wishverify;

/**
 * A recorder that VoiceFacade drives: attach the callback, then start writing to path.
 */
public interface AudioRecorder {
    /**
     * Call before start, since WavAudioRecorder reports every event through it, failures included.
     */
    void setRecordCallBack(RecordCallBack callBack);

    void start(String path, int channel, int sampleRate, int bitRate);
}
