/*
 * Handle returned by a started recording, so the caller can stop or cancel it.
 */
package com.alipay.voice.api;

public interface IVoiceControl {
    void stopRecord();

    void cancelRecord();
}
