package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import b.f.m.c0;
import b.f.m.q;
import b.f.m.u;

/**
 * Frame layout that paints insetForeground over four edge strips whose thicknesses come from c_4,
 * leaving the middle uncovered.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

  Drawable insetForeground;

  Rect c_4;

  private Rect d;

  public ScrimInsetsFrameLayout(Context context) {
    this(context, null);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    d = new Rect();
    TypedArray a =
        j.c(
            context,
            attrs,
            c.b.a.c.i.ScrimInsetsFrameLayout,
            defStyle,
            c.b.a.c.h.Widget_Design_ScrimInsetsFrameLayout);
    insetForeground = a.getDrawable(c.b.a.c.i.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Drawing stays off until the inset listener finds something to paint.
    setWillNotDraw(true);

    u.a(
        this,
        new q() {
          @Override
          public c0 a(View v, c0 insets) {
            if (ScrimInsetsFrameLayout.this.c_4 == null) {
              ScrimInsetsFrameLayout.this.c_4 = new Rect();
            }
            // Rect.set takes left, top, right, bottom; draw() reads these four values as strip
            // thicknesses.
            ScrimInsetsFrameLayout.this.c_4.set(
                insets.c(), insets.e(), insets.d(), insets.b());
            ScrimInsetsFrameLayout.this.a(insets);
            // With no foreground drawable, draw() would paint nothing, so drawing stays off.
            setWillNotDraw(!insets.f() || insetForeground == null);
            u.F(ScrimInsetsFrameLayout.this);
            return insets.a();
          }
        });
  }

  protected void a(c0 insets) {
    throw null;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (c_4 != null && insetForeground != null) {
      int sc = canvas.save();
      // Cancels the scroll offset so the strips stay on the view's visible edges while content
      // scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      d.set(0, 0, width, c_4.top);
      insetForeground.setBounds(d);
      insetForeground.draw(canvas);

      // Bottom
      d.set(0, height - c_4.bottom, width, height);
      insetForeground.setBounds(d);
      insetForeground.draw(canvas);

      // Left
      d.set(0, c_4.top, c_4.left, height - c_4.bottom);
      insetForeground.setBounds(d);
      insetForeground.draw(canvas);

      // Right
      d.set(width - c_4.right, c_4.top, width, height - c_4.bottom);
      insetForeground.setBounds(d);
      insetForeground.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetForeground != null) {
      // The callback lets the drawable invalidate this view; it is cleared on detach so the
      // drawable does not keep a reference to it.
      insetForeground.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (insetForeground != null) {
      insetForeground.setCallback(null);
    }
  }

}
