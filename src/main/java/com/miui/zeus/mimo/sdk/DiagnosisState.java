package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;

/**
 * The step that stopped the SDK as a whole, given to DiagnosisLogger.setDiagnosis.
 */
public final class DiagnosisState {
    private final DiagnosisStep step;
    private final ErrorEntry entry;

    /**
     * An immutable pair; neither value is checked for null.
     */
    public DiagnosisState(DiagnosisStep step, ErrorEntry entry) {
        this.step = step;
        this.entry = entry;
    }

    public DiagnosisStep getStep() {
        return step;
    }

    public ErrorEntry getEntry() {
        return entry;
    }
}
