/*
 * Callback that receives the single VoiceResponse produced when a recording attempt ends.
 */
package com.alipay.voice.api;

public interface IVoiceCallBack {
    void onVoiceResponse(VoiceResponse response);
}
