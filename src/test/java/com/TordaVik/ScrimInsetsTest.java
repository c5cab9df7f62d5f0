/*
 * Checks the three scrim-inset layouts. Each is built with or without the insetForeground
 * attribute and given insets through fitSystemWindows. Its willNotDraw flag is then read to see
 * whether it will draw.
 */
package com.TordaVik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.util.AttributeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Gives the insetForeground color when set is true, or an empty attribute set otherwise.
     */
    private AttributeSet scrim(boolean set) {
        return set ? Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build()
                : Robolectric.buildAttributeSet().build();
    }

    @Test
    public void theScrimAttributeTurnsDrawingOnOnceInsetsArrive() {
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, scrim(true));
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, scrim(true));
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, scrim(true));
        // Before any insets arrive, the layout still skips drawing, even with the attribute.
        assertTrue(frame.willNotDraw());
        // True means the layout reports that it consumed the insets.
        assertTrue(frame.fitSystemWindows(new Rect(0, 50, 0, 100)));
        linear.fitSystemWindows(new Rect(0, 50, 0, 100));
        relative.fitSystemWindows(new Rect(0, 50, 0, 100));
        assertFalse(frame.willNotDraw());
        assertFalse(linear.willNotDraw());
        assertFalse(relative.willNotDraw());
    }

    @Test
    public void withoutTheAttributeNothingIsDrawn() {
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, scrim(false));
        // Insets alone, without the attribute, do not turn drawing on.
        frame.fitSystemWindows(new Rect(0, 50, 0, 100));
        assertTrue(frame.willNotDraw());
    }
}
