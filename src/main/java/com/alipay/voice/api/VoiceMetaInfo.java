/*
 * Carries device and app details that VoiceFacade.getMetaInfo fills in and serialises to JSON, so
 * its property names form the JSON keys.
 */
package com.alipay.voice.api;

/**
 * Fields serialised by getMetaInfo; each setter returns this so calls can be chained.
 */
public class VoiceMetaInfo {
    /**
     * getMetaInfo sets this to "android".
     */
    public String deviceType;
    /**
     * Filled from Build.MODEL.
     */
    public String deviceModel;
    public String appName;
    /**
     * Stays null when the package lookup fails.
     */
    public String appVersion;
    /**
     * Filled from Build.VERSION.RELEASE.
     */
    public String osVersion;
    /**
     * getMetaInfo sets the fixed value "1.0.0".
     */
    public String voiceSdkVersion;

    public String getDeviceType() {
        return deviceType;
    }

    public VoiceMetaInfo setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public VoiceMetaInfo setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public VoiceMetaInfo setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public VoiceMetaInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public VoiceMetaInfo setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getVoiceSdkVersion() {
        return voiceSdkVersion;
    }

    public VoiceMetaInfo setVoiceSdkVersion(String voiceSdkVersion) {
        this.voiceSdkVersion = voiceSdkVersion;
        return this;
    }
}
