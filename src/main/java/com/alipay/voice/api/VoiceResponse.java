/*
 * Result object handed to IVoiceCallBack; VoiceFacade fills it and logs its toString text.
 */
package com.alipay.voice.api;

public class VoiceResponse {
    /**
     * 1000 only when reason is Z7000, otherwise 1001.
     */
    public int code;
    public String reason;
    /**
     * VoiceFacade puts the caller's zimID here.
     */
    public String msg;
    /**
     * Absolute path of the recorded file, which may already be deleted when a check failed.
     */
    public String voiceContent;
    public String voiceMD5;
    public long durationMills;
    public long dbLevelMatchDurationMills;

    public int maxDbLevel;
    public String extraInfo;

    @Override
    public String toString() {
        return "VoiceResponse{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                ", msg='" + msg + '\'' +
                ", voiceContent='" + voiceContent + '\'' +
                ", voiceMD5='" + voiceMD5 + '\'' +
                ", durationMills=" + durationMills +
                ", dbLevelMatchDurationMills=" + dbLevelMatchDurationMills +
                ", maxDbLevel=" + maxDbLevel +
                '}';
    }
}
