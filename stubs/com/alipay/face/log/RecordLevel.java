// Stand-in for the host SDK's event log level, which cannot be had here: only the level VoiceFacade uses.
package com.alipay.face.log;

public enum RecordLevel {
    LOG_INFO
}
