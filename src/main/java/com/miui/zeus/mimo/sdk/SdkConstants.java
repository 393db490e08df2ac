/*
 * Holds shared int codes and twenty-seven text values for the SDK package; each text value comes
 * from a StringCipher.decode call made when the class is first initialized.
 */
package com.miui.zeus.mimo.sdk;

import mimo_1011.text.cipher.StringCipher;

public class SdkConstants {
    /**
     * These int fields are compile-time constants, so javac copies their values into every class
     * that reads them; after changing one, recompile those callers or they keep the old value.
     */
    public static final int OPTION_FIRST = 0;
    public static final int OPTION_SECOND = 1;
    public static final int OPTION_THIRD = 2;
    public static final int DEFAULT_NUMBER = 0;
    /**
     * -1 lies outside the option codes 0 to 2 and differs from DEFAULT_NUMBER and INITIAL_NUMBER,
     * so it can never be mistaken for any of them.
     */
    public static final int INVALID_NUMBER = -1;
    public static final int DEFAULT_AMOUNT = 30;
    public static final int INITIAL_NUMBER = 0;

    /**
     * Each text field is set by a method call rather than a literal, so none is a compile-time
     * constant. The values are computed once, in declaration order, during class initialization,
     * and other classes read them at run time. An unchecked exception thrown from decode here
     * would surface as an ExceptionInInitializerError on first use of the class.
     */
    public static final String FIRST_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String SECOND_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String THIRD_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String FOURTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String FIFTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String SIXTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String SEVENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String EIGHTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String NINTH_TEXT = StringCipher.decode(new byte[]{},
            "");
    public static final String TENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String ELEVENTH_TEXT = StringCipher.decode(new byte[]{},
            "");
    public static final String TWELFTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String THIRTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String FOURTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");

    public static final String FIFTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String SIXTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String SEVENTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String EIGHTEENTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String NINETEENTH_TEXT = StringCipher.decode(new byte[]{}, "");

    public static final String TWENTIETH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_FIRST_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_SECOND_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_THIRD_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_FOURTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_FIFTH_TEXT = StringCipher.decode(new byte[]{}, "");
    public static final String TWENTY_SIXTH_TEXT = StringCipher.decode(new byte[]{},
            "");
    public static final String TWENTY_SEVENTH_TEXT = StringCipher.decode(new byte[]{}, "");
}
