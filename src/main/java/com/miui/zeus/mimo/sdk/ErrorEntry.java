/*
 * Immutable record of one failed diagnosis step, made only through the three factories. Each
 * factory fills one kind of cause: none, a throwable's message, or an error code with its message.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;

/**
 * One failed step kept for the diagnosis report; the throwable is kept as its message only.
 */
public class ErrorEntry {
    private final DiagnosisStep step;
    private final String throwableMessage;
    private final int errorCode;
    private final String errorMessage;

    private ErrorEntry(DiagnosisStep step, String throwableMessage, int errorCode, String errorMessage) {
        this.step = step;
        this.throwableMessage = throwableMessage;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static ErrorEntry of(DiagnosisStep step) {
        // Fields a factory does not take stay null and errorCode stays 0, so 0 means no code was
        // given.
        return new ErrorEntry(step, null, 0, null);
    }

    public static ErrorEntry of(DiagnosisStep step, String throwableMessage) {
        return new ErrorEntry(step, throwableMessage, 0, null);
    }

    public static ErrorEntry of(DiagnosisStep step, int errorCode, String errorMessage) {
        return new ErrorEntry(step, null, errorCode, errorMessage);
    }

    public DiagnosisStep getStep() {
        return step;
    }

    /**
     * Returns the stored message string, not a Throwable. It is null unless the two-argument
     * factory was used.
     */
    public String getThrowable() {
        return throwableMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
