package com.miui.zeus.mimo.sdk;

public final class TagKeys {
    private TagKeys() {
    }

    /** The id named in R.id, as View.setTag(int, Object) needs; 0 when there is none. */
    public static int key(String name) {
        return lookup(R.class.getName() + "$id", name);
    }

    public static int getDrawableId(String name) {
        return lookup(R.class.getName() + "$drawable", name);
    }

    /**
     * Reads the static int field of the nested R class by reflection. A missing class or field, or
     * any other failure, yields 0.
     */
    private static int lookup(String className, String name) {
        try {
            return Class.forName(className).getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
