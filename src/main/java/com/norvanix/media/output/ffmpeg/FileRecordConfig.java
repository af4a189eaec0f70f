package com.norvanix.media.output.ffmpeg;

import com.norvanix.sdk.setting.Settings;

/**
 * How a recording names its files ({streamName} and {mediaSessionId} in the template are filled
 * in) and when it goes on into a new file: rotation size in bytes and time in seconds, 0 for none.
 */
public class FileRecordConfig {

    private String fileTemplate = "{streamName}-{mediaSessionId}";
    private long rotationSize = Settings.RECORD_ROTATION_SIZE.getValue();
    private long rotationTime = Settings.RECORD_ROTATION_TIME.getValue();

    public String getFileTemplate() {
        return fileTemplate;
    }

    public void setFileTemplate(String fileTemplate) {
        this.fileTemplate = fileTemplate;
    }

    public long getRotationSize() {
        return rotationSize;
    }

    public void setRotationSize(long rotationSize) {
        this.rotationSize = rotationSize;
    }

    public long getRotationTime() {
        return rotationTime;
    }

    public void setRotationTime(long rotationTime) {
        this.rotationTime = rotationTime;
    }
}
