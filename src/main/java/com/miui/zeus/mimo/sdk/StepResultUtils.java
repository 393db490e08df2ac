/*
 * Turns a StepResult into tracking text. getReason asks the result's DiagnosisStep for wording
 * picked by the result type, and getReasonDetail takes the result's own built message.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;

/**
 * The reason/detail pair a failed step is tracked with.
 */
public final class StepResultUtils {

    private StepResultUtils() {
    }

    public static String getReason(StepResult result) {
        DiagnosisStep step = result != null ? result.getStep() : null;
        if (step == null) {
            return "";
        }
        // Type 1 adds the error message and type 2 adds the detail code and info. Any other type
        // gives the bare reason, and a null result or step gives an empty string.
        switch (result.getResultType()) {
            case 1:
                return step.getThrowableReason(result.getErrorMessage());
            case 2:
                return step.getErrorReason(result.getDetailCode(), result.getDetailInfo());
            default:
                return step.getErrorReason();
        }
    }

    public static String getReasonDetail(StepResult result) {
        return result != null ? result.buildMessage() : "";
    }
}
