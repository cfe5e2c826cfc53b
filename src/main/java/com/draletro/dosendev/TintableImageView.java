/*
 * Builds an ImageView tinted through a color filter taken from a ColorStateList. The list comes
 * from the tint XML attribute or from setTintList. Whenever the drawable state changes and the
 * list is stateful, the filter is reapplied with the color for the new state. Colors are looked up
 * with 0 as the fallback.
 */
package com.draletro.dosendev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tint;
    /**
     * Blend mode for the filter; SRC_IN until setTintList replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tint = tint;
        this.tintMode = tintMode;

        if (tint != null)
        {
            // The color is picked for the current drawable state, and the fallback 0 is used when
            // no state in the list matches.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so it does not need
        // reapplying.
        if (this.tint != null && this.tint.isStateful())
            applyTint();
    }

    private void applyTint()
    {
        if (this.tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
            // With a null context, no attributes are read and no tint is set.
            if (context != null)
            {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource id is resolved through AppCompatResources; otherwise the attribute is
                // read as an inline color or left null.
                if (tintId != 0)
                    this.tint = AppCompatResources.getColorStateList(context, tintId);
                else
                    this.tint = typedArray.getColorStateList(R.styleable.TintableImageView_tint);

                typedArray.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) {}
    }
}
