/*
 * Builds a LinearLayout panel whose fade animation takes its length from an XML attribute. The
 * constructor reads that attribute, loads the fade animation and sets its duration. The animation
 * listener sets the panel to GONE when an animation ends. SavedState carries a visibility value
 * through a Parcel.
 */
package com.draletro.dosendev;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Duration in milliseconds; the constructor overwrites it with the attribute value.
     */
    private int animationDuration = 300;
    private boolean isAnimating = false;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // No default style attribute or resource is used, so only the view's XML attributes and
        // theme apply; the array is recycled right after the read.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The default of 300 ms applies when the attribute is not set.
        this.animationDuration = arr.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        arr.recycle();
        // Field initializers, including the null at the declaration below, run before this
        // constructor body, so this assignment is not overwritten.
        this.slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        this.slideAnimation.setDuration(this.animationDuration);
    }

    private Animation slideAnimation = null;

    // Hides the panel once its animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public final void onAnimationEnd(Animation animation)
        {
            SlidingPanel.this.setVisibility(View.GONE);
        }
        public final void onAnimationRepeat(Animation animation) {}
        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // The parent state is written first and visibility last; the Parcel constructor reads
            // them in the same order, and the two must stay matched.
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        private SavedState(Parcel in)
        {
            super(in);
            this.visibility = in.readInt();
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
