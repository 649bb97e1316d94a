// Stand-in for the host SDK's event log, which cannot be had here: writes each event as one Logcat line.
package com.alipay.face.log;

import android.util.Log;

public class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /**
     * params are key/value pairs: module "VoiceFacade" with "type", "stopRecord" logs
     * "VoiceFacade type=stopRecord".
     */
    public void recordEvent(RecordLevel level, String module, String... params) {
        StringBuilder line = new StringBuilder(module);
        for (int i = 0; i + 1 < params.length; i += 2) {
            line.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        Log.println(Log.INFO, "RecordService", line.toString());
    }
}
