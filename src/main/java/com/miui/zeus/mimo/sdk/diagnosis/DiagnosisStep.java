package com.miui.zeus.mimo.sdk.diagnosis;

import android.text.TextUtils;

/**
 * Steps that can fail, each with its reason and a suggestion for the host developer.
 * reasonLevel picks how DiagnosisLogger words it: 1 throwable, 2 error code, 3 reason only.
 */
public enum DiagnosisStep {
    KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE(1, "Could not commit the file to the disk cache",
            "Check the app cache directory is writable and not full");

    private final int reasonLevel;
    private final String reason;
    private final String suggest;

    DiagnosisStep(int reasonLevel, String reason, String suggest) {
        this.reasonLevel = reasonLevel;
        this.reason = reason;
        this.suggest = suggest;
    }

    public int getReasonLevel() {
        return reasonLevel;
    }

    public String getErrorReason() {
        return reason;
    }

    /**
     * A null or empty message gives the bare reason; otherwise it gives "reason: message".
     */
    public String getThrowableReason(String message) {
        return TextUtils.isEmpty(message) ? reason : reason + ": " + message;
    }

    /**
     * With code 5 and message "io" this gives "Could not commit the file to the disk cache (code
     * 5, io)". An empty message drops the ", io".
     */
    public String getErrorReason(int code, String message) {
        return reason + " (code " + code + (TextUtils.isEmpty(message) ? "" : ", " + message) + ")";
    }

    public String getSuggest() {
        return suggest;
    }

    public String getSuggest(int code) {
        return suggest + " (code " + code + ")";
    }
}
