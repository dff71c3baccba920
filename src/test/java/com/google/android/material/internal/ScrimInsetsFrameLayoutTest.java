/*
 * Checks that MainActivity's drawer paints its inset foreground over exactly the four edge strips
 * that the system window insets leave. The test swaps in a drawable that records its bounds
 * instead of painting. It then measures and lays the drawer out at 200 by 300, applies insets, and
 * draws once.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;

import com.brivilor.delivery.AppTestBase;
import com.brivilor.delivery.MainActivity;
import com.brivilor.delivery.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer of MainActivity is a NavigationView, which runs on the project's scrim layout. */
public class ScrimInsetsFrameLayoutTest extends AppTestBase {

    @Test
    public void systemInsetsPaintTheFourEdgeStripsOnly() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScrimInsetsFrameLayout drawer = main.findViewById(R.id.navigation);
        List<Rect> painted = new ArrayList<>();
        // The bounds are copied because getBounds returns the drawable's own Rect, which each
        // later setBounds overwrites. Without the copy, every entry would end up as the last
        // strip.
        drawer.insetForeground = new ColorDrawable(0x66000000) {
            @Override
            public void draw(Canvas canvas) {
                painted.add(new Rect(getBounds()));
            }
        };
        drawer.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 200, 300);

        drawer.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        assertFalse(drawer.willNotDraw());
        drawer.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));

        // Insets of left 10, top 20, right 30 and bottom 40 on a 200 by 300 view give these
        // strips. The top strip runs from y 0 to 20 and the bottom strip from 300 - 40 = 260 to
        // 300. The left strip runs from x 0 to 10 and the right strip from 200 - 30 = 170 to 200,
        // both between y 20 and 260. The expected order is top, bottom, left, right.
        assertEquals(List.of(new Rect(0, 0, 200, 20), new Rect(0, 260, 200, 300),
                new Rect(0, 20, 10, 260), new Rect(170, 20, 200, 260)), painted);
    }
}
