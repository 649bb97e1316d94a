package wishverify;

/**
 * A recorder failure with its reason code: Z7001 when the microphone can't be opened or started,
 * Z7003 when reading it or writing the file fails.
 */
public class AudioRecordException extends Exception {
    private final String reason;

    public AudioRecordException(String reason, Throwable cause) {
        // The code doubles as the message, so getMessage gives the same code as getReason.
        super(reason, cause);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
