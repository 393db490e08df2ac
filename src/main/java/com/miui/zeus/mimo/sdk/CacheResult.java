/*
 * Immutable result of a disk-cache operation, built only through success or failure.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;

/**
 * A disk-cache answer: a value, or the step that failed and why.
 */
public final class CacheResult<T> {
    private final T value;
    private final DiagnosisStep step;
    private final String message;

    private CacheResult(T value, DiagnosisStep step, String message) {
        this.value = value;
        this.step = step;
        this.message = message;
    }

    public static <T> CacheResult<T> success(T value) {
        return new CacheResult<>(value, null, null);
    }

    public static <T> CacheResult<T> failure(DiagnosisStep step, String message) {
        return new CacheResult<>(null, step, message);
    }

    /**
     * Only step is tested, so success(null) still counts as success and a null value alone does
     * not mean failure.
     */
    public boolean isSuccess() {
        return step == null;
    }

    public T getValue() {
        return value;
    }

    public DiagnosisStep getStep() {
        return step;
    }

    public String getMessage() {
        return message;
    }
}
