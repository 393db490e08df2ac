package com.miui.zeus.mimo.sdk;

/**
 * Records an ad slot's direct failure cause; DiagnosisLogger checks debug mode and the tag.
 */
public final class ErrorRecorder {

    private ErrorRecorder() {
    }

    /**
     * Forwards every call; whether the entry is kept is decided in DiagnosisLogger.
     */
    public static void record(String tagId, ErrorEntry entry) {
        DiagnosisLogger.getInstance().addPrimaryEntry(tagId, entry);
    }
}
