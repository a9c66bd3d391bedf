/*
 * Works the same way as ScrimInsetsFrameLayout but extends LinearLayout. It paints the
 * insetForeground drawable over the top, bottom, left and right strips that the system window
 * insets cover, after the children are drawn. fitSystemWindows stores the insets, turns drawing on
 * if a drawable exists and schedules a redraw. The attach and detach callbacks link the drawable
 * to this view only while it is in a window.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        // It reads from the ScrimInsetsFrameLayout styleable, so both layouts take the same
        // insetForeground XML attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, 
        											  R.styleable.ScrimInsetsFrameLayout, 
        											  defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Own drawing stays off until insets arrive in fitSystemWindows; without insets, draw
            // has no strip sizes to use.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth(), height = getHeight();
        if (insets != null && scrimDrawable != null) {
        	
            int sc = canvas.save();
            // The canvas is shifted by the scroll offset so the strips stay at the view's visible
            // edges; the saved count lets restoreToCount undo the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            
            canvas.restoreToCount(sc);
        }
    } // End of draw() method ///////////////////////////////////////////////

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so the caller's Rect can change without affecting later draws; returning
        // true marks the insets as consumed here.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // The redraw is scheduled for the next animation frame so that the new strips appear.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    } // End of fitSystemWindows() method /////////////////////////////////////

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    	
        if (scrimDrawable != null) {
            // Setting this view as the callback lets an animated or changing drawable ask for a
            // redraw; the callback is removed on detach.
            scrimDrawable.setCallback(this);
        }
    } // End of onAttachedToWindow() method //////////////////////////////////////

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    } // End of onDeteachedFromWindow() method ///////////////////////////////////

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    } // End of setOnInsetsCallback() method ///////////////////////////////////////

} // End of ScrimInsetsLinearLayout class /////////////////////////////////////////////////
