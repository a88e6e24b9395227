/*
 * Variant of NativeMP4Generator whose writer is built with a different first constructor argument
 * and supports clip recording and clip durations. Duration settings made before create are stored
 * and applied to the writer inside create, while settings made afterwards go straight to the
 * writer.
 */
package com.velnerix.magicsdk.core.format;

import com.velnerix.magicsdk.core.encoder.MP4NativeWriter;
import com.velnerix.magicsdk.core.util.Log;

public class AdvancedMP4Generator extends NativeMP4Generator {
    private Log log = Log.getLog("JavaAMP4Writer", 4);
    /**
     * Null means never set; create applies only positive values.
     */
    private Integer expectedClipDurationSeconds = null;
    private Integer minimalClipDurationSeconds = null;

    @Override
    public boolean create(String filename, boolean hasNoAudio, boolean isSupportRay) {
        log.i("create");
        if (null == mp4NativeWriter) {
            mp4NativeWriter = new MP4NativeWriter(2, false);
            mp4NativeWriter.setOutputFilePath(filename);
            mp4NativeWriter.init();

            if (expectedClipDurationSeconds != null && expectedClipDurationSeconds.intValue() > 0) {
                mp4NativeWriter.setExpectedClipDurationSeconds(expectedClipDurationSeconds);
            }
            if (minimalClipDurationSeconds != null && minimalClipDurationSeconds.intValue() > 0) {
                mp4NativeWriter.setMinimalClipDurationSeconds(minimalClipDurationSeconds);
            }

            return true;
        }
        return false;
    }

    /**
     * Returns 0 while no writer exists; otherwise it returns the writer's result.
     */
    public int setExpectedClipDurationSeconds(int seconds) {
        expectedClipDurationSeconds = seconds;
        return (mp4NativeWriter != null) ? mp4NativeWriter.setExpectedClipDurationSeconds(seconds) : 0;
    }

    public int setMinimalClipDurationSeconds(int seconds) {
        minimalClipDurationSeconds = seconds;
        return (mp4NativeWriter != null) ? mp4NativeWriter.setMinimalClipDurationSeconds(seconds) : 0;
    }

    /**
     * Needs create to have run first, since mp4NativeWriter is null until then.
     */
    public int recordClip(String lastClipPath) {
        log.i("to record clip - " + lastClipPath);
        return mp4NativeWriter.recordClip(lastClipPath);
    }

    /**
     * Uses the writer's own duration in microseconds instead of the parent's timestamp arithmetic.
     */
    public long getLastRecordDuration() {
        long duration = mp4NativeWriter.getLastRecordDurationUs();
        log.i("getLastRecordDuration " + duration);
        return duration;
    }
}
