/*
 * Frame layout that, once window insets arrive, keeps the system-window insets in a Rect and
 * consumes them so child views do not receive them. It paints the insetForeground drawable over
 * those edges after the children. Drawing is turned off until a dispatch brings insets and a
 * drawable is set. onInsetsChanged gives subclasses a hook on each dispatch, and the drawable's
 * callback is tied to window attachment.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Frame layout that paints insetForeground over four edge strips whose thicknesses come from
 * insets, leaving the middle uncovered.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

  Drawable insetForeground;

  /**
   * Null until the first inset dispatch; draw paints nothing before then.
   */
  Rect insets;

  /**
   * Reused for every strip so that drawing does not allocate.
   */
  private Rect tempRect;

  public ScrimInsetsFrameLayout(Context context) {
    this(context, null);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    tempRect = new Rect();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context,
            attrs,
            com.google.android.material.R.styleable.ScrimInsetsFrameLayout,
            defStyle,
            com.google.android.material.R.style.Widget_Design_ScrimInsetsFrameLayout);
    insetForeground = a.getDrawable(com.google.android.material.R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Drawing starts disabled; the inset listener enables it once there are system-window insets
    // and a drawable.
    setWillNotDraw(true);

    ViewCompat.setOnApplyWindowInsetsListener(
        this,
        new androidx.core.view.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            // Created once here and then reused on later dispatches.
            if (ScrimInsetsFrameLayout.this.insets == null) {
              ScrimInsetsFrameLayout.this.insets = new Rect();
            }
            ScrimInsetsFrameLayout.this.insets.set(
                insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            ScrimInsetsFrameLayout.this.onInsetsChanged(insets);
            setWillNotDraw(!insets.hasSystemWindowInsets() || insetForeground == null);
            ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
            // Consuming returns zeroed system-window insets, so descendants get no padding from
            // them.
            return insets.consumeSystemWindowInsets();
          }
        });
  }

  /**
   * Empty hook called after the insets Rect is updated and before the redraw is posted.
   */
  protected void onInsetsChanged(WindowInsetsCompat insets) {}

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetForeground != null) {
      int sc = canvas.save();
      // Undoing the scroll offset keeps the strips fixed on screen while the content scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      tempRect.set(0, 0, width, insets.top);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Bottom
      tempRect.set(0, height - insets.bottom, width, height);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Left
      tempRect.set(0, insets.top, insets.left, height - insets.bottom);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      // Right
      tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
      insetForeground.setBounds(tempRect);
      insetForeground.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetForeground != null) {
      // Registering this view as the callback lets the drawable's own invalidations redraw the
      // layout.
      insetForeground.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (insetForeground != null) {
      // Clearing the callback on detach stops the drawable from holding a reference to a view that
      // is off screen.
      insetForeground.setCallback(null);
    }
  }

}
