/*
 * Carries a binder interface together with an on/off flag, an integer kind and an eight-string
 * record across a Parcel. writeToParcel puts the kind, the record as a JSON string, the binder and
 * the flag into the parcel in that order. The Parcel constructor reads a string, a binder and an
 * int, and turns the string back into a ConfigRecord through parseInfo and ConfigRecord.fromJson.
 * Unparceling through CREATOR is handed to ParcelableBinders.fromParcel. The fields are public and
 * mutable, so callers can change them between construction and writing.
 */
package com.miui.zeus.mimo.sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import mimo_1011.text.cipher.StringCipher;

public class ParcelableBinder<T extends IInterface> implements Parcelable {
    private static final String logTag = StringCipher.decrypt(new byte[0], "");
    /**
     * Android looks up this static field by name to rebuild instances; createFromParcel passes the
     * whole parcel on to ParcelableBinders.fromParcel.
     */
    public static final Parcelable.Creator<ParcelableBinder> CREATOR = new Parcelable.Creator<ParcelableBinder>() {
        @Override
        public ParcelableBinder createFromParcel(Parcel parcel) {
            return ParcelableBinders.fromParcel(parcel);
        }

        @Override
        public ParcelableBinder[] newArray(int size) {
            return new ParcelableBinder[size];
        }
    };
    public T binder;
    public boolean enabled;
    public ConfigRecord info;
    public int kind;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Supplies the starting value of kind in both constructors.
     */
    public int defaultKind() {
        return 0;
    }

    /**
     * Returns null here, so the binder read by the Parcel constructor stays null unless a subclass
     * overrides this to wrap the IBinder.
     */
    public T asInterface(IBinder iBinder) {
        return null;
    }

    /**
     * Encodes the flag as 1 or 0 for writeToParcel.
     */
    public int boolToInt(boolean value) {
        return !value ? 0 : 1;
    }

    /**
     * Any value above zero counts as true, so 1 gives true while 0 or -1 give false.
     */
    public boolean isPositive(int value) {
        return value > 0;
    }

    public ParcelableBinder(ConfigRecord info, T binder, boolean enabled) {
        this.kind = defaultKind();
        this.info = info;
        this.binder = binder;
        this.enabled = enabled;
    }

    /**
     * With a null parcel, info, binder and enabled keep their defaults of null, null and false.
     */
    public ParcelableBinder(Parcel parcel) {
        this.kind = defaultKind();
        if (parcel != null) {
            this.kind = defaultKind();
            this.info = parseInfo(parcel.readString());
            this.binder = asInterface(parcel.readStrongBinder());
            this.enabled = isPositive(parcel.readInt());
        }
    }

    /**
     * Any exception thrown while parsing is logged, and the record becomes null instead of failing
     * construction.
     */
    public final ConfigRecord parseInfo(String json) {
        try {
            return ConfigRecord.fromJson(json);
        } catch (Exception e) {
            Log.e(logTag, StringCipher.decrypt(new byte[0], ""), e);
            return null;
        }
    }

    public ConfigRecord getInfo() {
        return this.info;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public T getBinder() {
        return this.binder;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.kind);
        // A null info is written as an empty string rather than as a null string.
        String json = "";
        if (this.info != null) {
            json = this.info.toJson();
        }
        parcel.writeString(json);
        parcel.writeStrongInterface(this.binder);
        parcel.writeInt(boolToInt(this.enabled));
    }

    /**
     * Holds eight string fields and serialises them under eight constant keys.
     */
    public static class ConfigRecord {
        private static final String KEY_PART1 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART2 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART3 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART4 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART5 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART6 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART7 = StringCipher.decrypt(new byte[0], "");
        private static final String KEY_PART8 = StringCipher.decrypt(new byte[0], "");
        private String part1;
        private String part2;
        private String part3;
        private String part4;
        private String part5;
        private String part6;
        private String part7;
        private String part8;

        public ConfigRecord(String data1, String data2, String platformId, String data4, String data5, String opened, String promoteState, String data8) {
            this.part1 = data1;
            this.part2 = data2;
            this.part3 = platformId;
            this.part4 = data4;
            this.part5 = data5;
            this.part6 = opened;
            this.part7 = promoteState;
            this.part8 = data8;
        }

        public String getPart1() {
            return this.part1;
        }

        public String getPart4() {
            return this.part4;
        }

        public String getPart6() {
            return this.part6;
        }

        public String getPart7() {
            return this.part7;
        }

        public String getPart2() {
            return this.part2;
        }

        public String getPart8() {
            return this.part8;
        }

        public String getPart3() {
            return this.part3;
        }

        public String getPart5() {
            return this.part5;
        }

        /**
         * org.json removes a key whose value is null, so a null part does not appear in the
         * output.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(KEY_PART1, this.part1);
                json.put(KEY_PART2, this.part2);
                json.put(KEY_PART3, this.part3);
                json.put(KEY_PART4, this.part4);
                json.put(KEY_PART5, this.part5);
                json.put(KEY_PART6, this.part6);
                json.put(KEY_PART7, this.part7);
                json.put(KEY_PART8, this.part8);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * optString gives an empty string for a missing key, so a part that was null when written
         * comes back as "" after a round trip. Malformed or empty input has its stack trace
         * printed and returns null.
         */
        public static ConfigRecord fromJson(String json) {
            try {
                JSONObject rec = new JSONObject(json);
                return new ConfigRecord(rec.optString(KEY_PART1), rec.optString(KEY_PART2), rec.optString(KEY_PART3), rec.optString(KEY_PART4), rec.optString(KEY_PART5), rec.optString(KEY_PART6), rec.optString(KEY_PART7), rec.optString(KEY_PART8));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
