/*
 * Checks the ViewUtils helpers for inflating layouts, finding views by id in an activity or view
 * tree, testing a view's visible area ratio, and reading and writing view tags. The first test
 * inflates the tips layout into an activity whose window is treated as visible. It then compares
 * lookup results and inflation into a parent group. The second test shows that the tag getters
 * return defaults on an untagged view while every setter throws IllegalArgumentException.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    private static final int LAYOUT = R.layout.mimo_template_deeplink_tips_view;

    @Test
    public void inflatesFindsAndMeasuresVisibility() {
        // Robolectric reports windows as GONE unless told to mark them visible.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared once the activity is built, so later tests get Robolectric's default.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        View tips = ViewUtils.inflateViewFromContext(activity, LAYOUT);
        activity.setContentView(tips);
        // Runs the pending layout pass so the view has a size before the ratio checks.
        shadowOf(Looper.getMainLooper()).idle();

        Button ok = ViewUtils.findViewInActivity(activity, R.id.mimo_deeplink_tips_ok);
        assertNotNull(ok);
        assertTrue(ViewUtils.<TextView>findViewInView(tips, R.id.mimo_deeplink_tips_message) instanceof TextView);
        // An id missing from the layout gives null instead of throwing, and a null area type still
        // finds the button.
        assertNull(ViewUtils.findClickableViewInActivity(activity, R.id.mimo_deeplink_tips_ok + 1000, ClickAreaType.TYPE_BUTTON));
        assertSame(ok, ViewUtils.findClickableViewInActivity(activity, R.id.mimo_deeplink_tips_ok, null));
        // Ratio 0.5 holds for the attached, laid-out view, but 2.0 is not met. A freshly inflated
        // detached view, or null, fails every ratio tried.
        assertTrue(ViewUtils.isVisibleRatio(tips, 0.5));
        assertFalse(ViewUtils.isVisibleRatio(tips, 2.0));
        assertFalse(ViewUtils.isVisibleRatio(ViewUtils.inflateViewFromContext(activity, LAYOUT), 0.1));
        assertFalse(ViewUtils.isVisibleRatio(null, 0.1));

        // With a group: attaching returns the group, otherwise the new view stays outside it.
        FrameLayout group = new FrameLayout(activity);
        // With attach, both calls return the group itself and each adds one child. inflateView
        // instead builds a loose view with the group's LayoutParams type, so the group ends with
        // two children.
        assertSame(group, ViewUtils.inflateViewInGroup(activity, LAYOUT, group));
        assertSame(group, ViewUtils.inflateViewAttached(group, LAYOUT, true));
        View loose = ViewUtils.inflateView(group, LAYOUT);
        assertNull(loose.getParent());
        assertEquals(2, group.getChildCount());
        assertTrue(loose.getLayoutParams() instanceof FrameLayout.LayoutParams);
    }

    @Test
    public void tagsUseKeyZeroBecauseTheirIdNamesAreBlank() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // An untagged view reads false for the boolean tag and null for the area type.
        assertFalse(ViewUtils.getBooleanTag(view));
        assertNull(ViewUtils.getClickAreaType(view));
        // View.setTag(0, ...) refuses the key, so every tagging call throws.
        Runnable[] setters = {
                () -> ViewUtils.setBooleanTag(view, true),
                () -> ViewUtils.setClickAreaType(view, ClickAreaType.TYPE_BUTTON),
                () -> ViewUtils.inflateViewFromContextWithClickArea(activity, LAYOUT, ClickAreaType.TYPE_ICON),
        };
        assertEquals(0, TagKeys.key(""));
        for (Runnable setter : setters) {
            try {
                setter.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // A null view is skipped, so this call does not throw.
        ViewUtils.setClickAreaType(null, ClickAreaType.TYPE_BUTTON);
    }
}
