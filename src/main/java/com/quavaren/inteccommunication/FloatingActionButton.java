/*
 * Draws a round, clickable button and attaches it over an activity's content. The Builder collects
 * a drawable, a colour (white by default), a gravity and margins in dp. create() builds the view,
 * copies the colour and drawable into it, sizes it to 56 dp square and adds it as the last child
 * of android.R.id.content. onDraw paints a circle that fills the shorter side, then draws the
 * drawable inset inside it. drawableStateChanged triggers a redraw so the pressed shade appears
 * and goes away.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/** A round button that floats over the activity's content, showing a drawable on a colour. */
public class FloatingActionButton extends View {
  private static final int SIZE_DP = 56;

  private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int mColor;
  private Drawable mDrawable;

  public FloatingActionButton(Context context) {
    super(context);
    setClickable(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // pressed, the button shows a darker shade of its colour
    mButtonPaint.setColor(isPressed() ? Color.rgb(Color.red(mColor) * 4 / 5, Color.green(mColor) * 4 / 5, Color.blue(mColor) * 4 / 5) : mColor);
    float radius = Math.min(getWidth(), getHeight()) / 2f;
    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
    if (mDrawable != null) {
      // The inset is a quarter of the radius: a 112 px button has radius 56 and inset 14, so the
      // drawable gets an 84 px square centred in the circle.
      int inset = (int) (radius / 4);
      mDrawable.setBounds(inset, inset, getWidth() - inset, getHeight() - inset);
      mDrawable.draw(canvas);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // onDraw reads isPressed only when the view is drawn, so without this invalidate a press or
    // release would not repaint the button.
    invalidate();
  }

  public static class Builder {
    private final Activity activity;
    private Drawable drawable;
    private int color = Color.WHITE;
    private int gravity;
    private int left, top, right, bottom;

    public Builder(Activity context) {
      activity = context;
    }

    public Builder withDrawable(Drawable d) {
      drawable = d;
      return this;
    }

    public Builder withButtonColor(int c) {
      color = c;
      return this;
    }

    public Builder withGravity(int g) {
      gravity = g;
      return this;
    }

    /** Margins in dp. */
    public Builder withMargins(int l, int t, int r, int b) {
      left = l;
      top = t;
      right = r;
      bottom = b;
      return this;
    }

    public FloatingActionButton create() {
      FloatingActionButton button = new FloatingActionButton(activity);
      button.mColor = color;
      button.mDrawable = drawable;
      int size = dp(SIZE_DP);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
      params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
      FrameLayout root = activity.findViewById(android.R.id.content);
      root.addView(button, params);
      return button;
    }

    private int dp(int value) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
  }
}
