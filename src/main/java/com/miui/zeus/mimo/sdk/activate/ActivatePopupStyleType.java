/*
 * Maps the ad's integer popup style to a style and builds the matching PopupDialog.
 */
package com.miui.zeus.mimo.sdk.activate;

import com.miui.zeus.mimo.sdk.PopupDialog;

// Activation popup styles: A is centered, B sits at the top.
public enum ActivatePopupStyleType {
    POPUP_A(0),
    POPUP_B(1);

    private final int code;

    ActivatePopupStyleType(int code) {
        this.code = code;
    }

    public static ActivatePopupStyleType typeOf(int code) {
        for (ActivatePopupStyleType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Unknown codes fall back to POPUP_A, e.g. typeOf(5) gives the centered style.
        return POPUP_A;
    }

    public PopupDialog create() {
        return new PopupDialog(this);
    }
}
