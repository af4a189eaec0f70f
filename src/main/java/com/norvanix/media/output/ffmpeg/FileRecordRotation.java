package com.norvanix.media.output.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * When a recording's file is full, and where a finished file goes.
 */
public class FileRecordRotation {

    private final IFileRecordHelper helper;
    private final Map<String, Integer> indexes = new HashMap<>();

    public FileRecordRotation(IFileRecordHelper helper) {
        this.helper = helper;
    }

    /**
     * Whether the writer's file has reached the rotation size or time of its config.
     */
    public boolean needRotation(IFileOutputWriter writer) {
        FileRecordConfig config = writer.getFileRecordConfig();
        return config.getRotationSize() > 0 && writer.getRecordSize() >= config.getRotationSize()
                || config.getRotationTime() > 0 && writer.getDuration() >= config.getRotationTime() * 1000;
    }

    /**
     * Counts the files of the template; the helper names the next one by its number.
     */
    public void addRotationIndex(String fileTemplate) {
        helper.setRotationIndex(indexes.merge(fileTemplate, 1, Integer::sum));
    }

    /**
     * Moves the writer's finished file into the record directory; returns its name.
     */
    public String rotate(IFileOutputWriter writer, String recordDir) throws IOException {
        File file = new File(writer.getFilePath());
        Path target = Paths.get(recordDir, file.getName());
        Files.createDirectories(target.getParent());
        Files.move(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return file.getName();
    }
}
