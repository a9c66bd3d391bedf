/*
 * Checks that both scrim insets layouts paint the window-inset strips in their foreground color
 * only when insetForeground is set. A recording canvas turns each drawRect into a
 * color-and-rectangle string, because Robolectric keeps no pixels. The same layout and insets are
 * used for both layouts, so their strip lists must match exactly.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {
    /** Records the rectangles painted on it (Robolectric's default graphics keep no pixels). */
    static class RecordingCanvas extends Canvas {
        final List<String> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Each entry is the paint color in hex followed by the rectangle in its short form, so
            // both the color and the bounds can be compared as strings.
            rects.add(Integer.toHexString(paint.getColor()) + rect.toShortString());
        }
    }

    /** Lays the layout out at 100x200 in a parent, draws it, gives it insets the way the window does, draws again. */
    static List<String> drawWithInsets(ViewGroup layout) {
        FrameLayout parent = new FrameLayout(layout.getContext());
        parent.addView(layout);
        parent.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 200);
        RecordingCanvas canvas = new RecordingCanvas();
        parent.draw(canvas);
        // Nothing is painted before insets arrive. Because the same canvas is reused, the returned
        // list holds only the second draw.
        assertEquals(Collections.emptyList(), canvas.rects);
        // For a 100x200 view, insets of left 5, top 10, right 7 and bottom 20 give four strips.
        // The top strip is 0..10 high and the bottom one runs from 200 - 20 = 180 to 200. The left
        // strip is 0..5 wide and the right one runs from 100 - 7 = 93 to 100, both between heights
        // 10 and 180.
        parent.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 7, 20)).build());
        parent.draw(canvas);
        return canvas.rects;
    }

    @Test
    public void paintsTheInsetStripsOnlyWithTheScrimAttribute() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/primary").build();
        // The strips are drawn in the order top, bottom, left, right, and the side strips leave
        // out the corners already covered.
        List<String> strips = Arrays.asList("ff1565c0[0,0][100,10]", "ff1565c0[0,180][100,200]",
                "ff1565c0[0,10][5,180]", "ff1565c0[93,10][100,180]");
        assertEquals(strips, drawWithInsets(new ScrimInsetsFrameLayout(context, scrim)));
        assertEquals(strips, drawWithInsets(new ScrimInsetsLinearLayout(context, scrim)));

        AttributeSet plain = Robolectric.buildAttributeSet().build();
        // Without the attribute, no strip is drawn even though insets are applied.
        assertEquals(Collections.emptyList(), drawWithInsets(new ScrimInsetsFrameLayout(context, plain)));
        assertEquals(Collections.emptyList(), drawWithInsets(new ScrimInsetsLinearLayout(context, plain)));
    }
}
