/*
 * Describes the outcome of one diagnosis step and how much failure detail comes with it. Each
 * constructor fixes resultType: 0 for a step with an optional message, 1 when a throwable is
 * attached, 2 when a ResultDetail is attached. CacheManager.onFailure branches on that type to
 * decide what to record, and buildMessage branches on it to format log text. Getters return 0 or
 * an empty string when the optional part is absent.
 */
package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;

import mimo_1011.text.cipher.StringCipher;

public class StepResult {
    public static final String TYPE_PRIMARY = StringCipher.decode(new byte[] {}, "");
    public static final String TYPE_SECONDARY = StringCipher.decode(new byte[] {}, "");
    // 0: message only, 1: message with throwable, 2: message with detail
    private int resultType;
    private DiagnosisStep step;
    private String message;
    private ResultDetail detail;
    private Throwable throwable;

    public StepResult(DiagnosisStep step) {
        this.step = step;
        this.resultType = 0;
    }

    public StepResult(DiagnosisStep step, String message) {
        this.step = step;
        this.message = message;
        this.resultType = 0;
    }

    public StepResult(DiagnosisStep step, String message, Throwable throwable) {
        this.step = step;
        this.message = message;
        this.throwable = throwable;
        this.resultType = 1;
    }

    public StepResult(DiagnosisStep step, String message, ResultDetail detail) {
        this.step = step;
        this.message = message;
        this.detail = detail;
        this.resultType = 2;
    }

    /**
     * Also returns 0 for types 0 and 1, which never set a detail.
     */
    public int getDetailCode() {
        return detail != null ? detail.getCode() : 0;
    }

    public String getDetailInfo() {
        return detail != null ? detail.getInfo() : "";
    }

    public DiagnosisStep getStep() {
        return step;
    }

    public String getErrorMessage() {
        return throwable != null ? throwable.getMessage() : "";
    }

    /**
     * Type 0 returns the message alone and type 1 appends the throwable's message. Type 2 builds a
     * prefix chosen by the detail type, then the code, then the info with its own type-specific
     * label. A type-2 result whose detail is null yields only the message.
     */
    public String buildMessage() {
        if (getResultType() == 0) {
            return joinMessage(message, "");
        }

        if (getResultType() == 1) {
            return joinMessage(message, throwable != null ? throwable.getMessage() : "");
        }

        StringBuilder detailBuilder = new StringBuilder();
        if (getResultType() == 2) {
            if (detail != null) {
                // The detail type picks one of three label variants: primary, secondary, or
                // anything else.
                if (TextUtils.equals(detail.getType(), TYPE_PRIMARY)) {
                    detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                } else {
                    if (TextUtils.equals(detail.getType(), TYPE_SECONDARY)) {
                        detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                    } else {
                        detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                    }
                }

                detailBuilder.append(detail.getCode());
                String detailInfoMsg = detail.getInfo();
                // The separator and info label are added only when info is non-empty, so code 404
                // with empty info renders as prefix plus 404 only.
                if (!TextUtils.isEmpty(detailInfoMsg)) {
                    detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                    if (TextUtils.equals(detail.getType(), TYPE_PRIMARY)) {
                        detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                    } else {
                        if (TextUtils.equals(detail.getType(), TYPE_SECONDARY)) {
                            detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                        } else {
                            detailBuilder.append(StringCipher.decode(new byte[] {}, ""));
                        }
                    }

                    detailBuilder.append(detailInfoMsg);
                }
            }
        }

        StringBuilder totalDetailBuilder = new StringBuilder();
        // The wrapping delimiters are skipped when there is no detail text, so types 0 and 1 never
        // reach this point and an empty detail adds nothing.
        if (!TextUtils.isEmpty(detailBuilder.toString())) {
            totalDetailBuilder.append(StringCipher.decode(new byte[] {}, ""));
            totalDetailBuilder.append(detailBuilder.toString());
            totalDetailBuilder.append(StringCipher.decode(new byte[] {}, ""));
        }

        return joinMessage(message, totalDetailBuilder.toString());
    }

    /**
     * Joins the two parts with no separator; null or empty parts are skipped, so two nulls give an
     * empty string rather than the text null.
     */
    private String joinMessage(String message, String detail) {
        StringBuilder msgBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(message)) {
            msgBuilder.append(message);
        }

        if (!TextUtils.isEmpty(detail)) {
            msgBuilder.append(detail);
        }

        return msgBuilder.toString();
    }

    public int getResultType() {
        return resultType;
    }

    /**
     * Immutable code and info pair; its type decides which labels buildMessage puts around them.
     */
    public static class ResultDetail {
        private int code;
        private String info;
        private String type;

        public ResultDetail(int code, String info, String type) {
            this.code = code;
            this.info = info;
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public int getCode() {
            return code;
        }

        public String getInfo() {
            return info;
        }
    }

}
