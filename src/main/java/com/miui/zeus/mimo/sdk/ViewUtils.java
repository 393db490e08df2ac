package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;
import mimo_1011.text.cipher.StringCipher;

public class ViewUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * find view by resource id in specified activity.
     * @return null if not found
     */
    public  static <T extends View> T findViewInActivity(Activity activity, int id) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{activity, new Integer(id)}, null, changeQuickRedirect, true, 2626, new Class[]{Activity.class, Integer.TYPE}, View.class);
        if (proxyResult.isSupported) {
            return (T) proxyResult.result;
        }
        return activity.findViewById(id);
    }

    /**
     * get view's boolean tag.
     * @return false if the view is null or the tag is missing or not a string.
     */
    public static <T extends View> boolean getBooleanTag(T view) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view}, null, changeQuickRedirect, true, 2633, new Class[]{View.class}, Boolean.TYPE);
        boolean value = false;
        if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        if (view == null) {
            return false;
        }
        Object tag = view.getTag(TagKeys.key(StringCipher.decrypt(new byte[0], "")));
        if (!(tag instanceof String)) {
            return false;
        }
        try {
            value = Boolean.parseBoolean((String) tag);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * check view is attached or not.
     */
    private  static boolean isViewAttached(View view) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view}, null, changeQuickRedirect, true, 2635, new Class[]{View.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        }
        return view.getWindowToken() != null;
    }

    /**
     * find view by resource id in specified activity with click area info.
     *
     * @param activity activity to find.
     * @param id       resource id.
     * @param areaType click area, can be null.
     * @return null if not found.
     */
    public static <T extends View> T findClickableViewInActivity(Activity activity, int id, ClickAreaType areaType) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{activity, new Integer(id), areaType}, null, changeQuickRedirect, true, 2627, new Class[]{Activity.class, Integer.TYPE, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (T) proxyResult.result;
        }
        View view = findViewInActivity(activity, id);
        if (!(view == null || areaType == null)) {
            setClickAreaType(view, areaType);
        }
        return (T) view;
    }

    public  static <T extends View> T findViewInView(View parentView, int id) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parentView, new Integer(id)}, null, changeQuickRedirect, true, 2628, new Class[]{View.class, Integer.TYPE}, View.class);
        if (proxyResult.isSupported) {
            return (T) proxyResult.result;
        }
        return parentView.findViewById(id);
    }

    /**
     * find view by resource id in specified view with click area info.
     *
     * @param parentView view to search in.
     * @param id        resource id.
     * @param areaType  click area, can be null.
     * @return null if not found.
     */
    public static <T extends View> T findClickableViewInView(View parentView, int id, ClickAreaType areaType) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{parentView, new Integer(id), areaType}, null, changeQuickRedirect, true, 2629, new Class[]{View.class, Integer.TYPE, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (T) proxyResult.result;
        }
        View view = findViewInView(parentView, id);
        if (!(view == null || areaType == null)) {
            setClickAreaType(view, areaType);
        }
        return (T) view;
    }

    /**
     * set the click area info for the specified view; does nothing if view or type is null.
     *
     * @param view view to set.
     * @param type click area to store as the view's tag.
     */
    public  static <T extends View> void setClickAreaType(T view, ClickAreaType type) {
        if (!PatchProxy.proxy(new Object[]{view, type}, null, changeQuickRedirect, true, 2630, new Class[]{View.class, ClickAreaType.class}, Void.TYPE).isSupported && view != null && type != null) {
            view.setTag(TagKeys.key(StringCipher.decrypt(new byte[0], "")), type.getTag());
        }
    }

    /**
     * get the click area info for the specified view.
     *
     * @param view view to read.
     * @return null if the view is null or its tag is not a string.
     */
    public  static <T extends View> ClickAreaType getClickAreaType(T view) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view}, null, changeQuickRedirect, true, 2631, new Class[]{View.class}, ClickAreaType.class);
        if (proxyResult.isSupported) {
            return (ClickAreaType) proxyResult.result;
        }
        if (view == null) {
            return null;
        }
        Object tag = view.getTag(TagKeys.key(StringCipher.decrypt(new byte[0], "")));
        if (!(tag instanceof String)) {
            return null;
        }
        return ClickAreaType.typeOf((String) tag);
    }

    /**
     * set view's boolean tag.
     */
    public  static <T extends View> void setBooleanTag(T view, boolean value) {
        if (!PatchProxy.proxy(new Object[]{view, new Byte((byte) (value ? 1 : 0))}, null, changeQuickRedirect, true, 2632, new Class[]{View.class, Boolean.TYPE}, Void.TYPE).isSupported) {
            view.setTag(TagKeys.key(StringCipher.decrypt(new byte[0], "")), String.valueOf(value));
        }
    }

    /**
     * check that the view is shown in its window and its visible height reaches the given ratio
     * of its measured height.
     *
     * @param visiableRatio required visible ratio of the view's height. 0.5 means half visible.
     * @return true if the view is visible enough.
     */
    public static boolean isVisibleRatio(View view, double visiableRatio) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, new Double(visiableRatio)}, null, changeQuickRedirect, true, 2634, new Class[]{View.class, Double.TYPE}, Boolean.TYPE);
        boolean visible = false;
        if (proxyResult.isSupported) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        if (view == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (view.getWindowVisibility() != View.VISIBLE || !view.isAttachedToWindow()) {
                return false;
            }
        } else if (view.getWindowVisibility() != View.VISIBLE || !isViewAttached(view)) {
            return false;
        }
        Rect rect = new Rect();
        if (!view.getGlobalVisibleRect(rect)) {
            return false;
        }
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        if (measuredHeight <= 0 || measuredWidth <= 0) {
            return false;
        }
        if (rect.bottom - rect.top >= measuredHeight * visiableRatio) {
            visible = true;
        }
        return visible;
    }

    public  static View inflateView(ViewGroup group, int resourceId) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{group, new Integer(resourceId)}, null, changeQuickRedirect, true, 2636, new Class[]{ViewGroup.class, Integer.TYPE}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewAttachedWithClickArea(group, resourceId, false, null);
    }

    public static View inflateViewWithClickArea(ViewGroup group, int resourceId, ClickAreaType type) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{group, new Integer(resourceId), type}, null, changeQuickRedirect, true, 2637, new Class[]{ViewGroup.class, Integer.TYPE, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewAttachedWithClickArea(group, resourceId, false, type);
    }

    public static View inflateViewAttached(ViewGroup group, int resourceId, boolean attach) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{group, new Integer(resourceId), new Byte((byte) (attach ? 1 : 0))}, null, changeQuickRedirect, true, 2638, new Class[]{ViewGroup.class, Integer.TYPE, Boolean.TYPE}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewAttachedWithClickArea(group, resourceId, attach, null);
    }

    /**
     * inflate the layout with the group's context and tag the result with the click area if given.
     */
    public static View inflateViewAttachedWithClickArea(ViewGroup group, int resourceId, boolean attach, ClickAreaType type) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{group, new Integer(resourceId), new Byte((byte) (attach ? 1 : 0)), type}, null, changeQuickRedirect, true, 2639, new Class[]{ViewGroup.class, Integer.TYPE, Boolean.TYPE, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        View view = LayoutInflater.from(group.getContext()).inflate(resourceId, group, attach);
        if (!(view == null || type == null)) {
            setClickAreaType(view, type);
        }
        return view;
    }

    public static View inflateViewFromContext(Context context, int resourceId) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, new Integer(resourceId)}, null, changeQuickRedirect, true, 2640, new Class[]{Context.class, Integer.TYPE}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewInGroupWithClickArea(context, resourceId, null, null);
    }

    public static View inflateViewFromContextWithClickArea(Context context, int resourceId, ClickAreaType type) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, new Integer(resourceId), type}, null, changeQuickRedirect, true, 2641, new Class[]{Context.class, Integer.TYPE, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewInGroupWithClickArea(context, resourceId, null, type);
    }

    public static View inflateViewInGroup(Context context, int resourceId, ViewGroup group) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, new Integer(resourceId), group}, null, changeQuickRedirect, true, 2642, new Class[]{Context.class, Integer.TYPE, ViewGroup.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        return inflateViewInGroupWithClickArea(context, resourceId, group, null);
    }

    /**
     * inflate the layout with the given context into the group and tag the result with the click area if given.
     */
    public static View inflateViewInGroupWithClickArea(Context context, int resourceId, ViewGroup group, ClickAreaType type) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, new Integer(resourceId), group, type}, null, changeQuickRedirect, true, 2643, new Class[]{Context.class, Integer.TYPE, ViewGroup.class, ClickAreaType.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        View view = LayoutInflater.from(context).inflate(resourceId, group);
        if (!(view == null || type == null)) {
            setClickAreaType(view, type);
        }
        return view;
    }
}
