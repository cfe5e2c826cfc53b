/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads an adjust
 * bit mask, an optional ancestor id and width and height ratios from XML attributes. onMeasure
 * subtracts padding, can cap the available space at a fraction of that ancestor's size, and then
 * derives one or both dimensions from the drawable's intrinsic size, passing exact measure specs
 * to ImageView. With no drawable, no adjust flag, or a non-positive intrinsic size, it measures as
 * a plain ImageView.
 */
package com.draletro.dosendev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/** Adjust flag 1: the height follows the drawable's aspect ratio at the given width */
	private final boolean adjustWidth;
	
	/** Adjust flag 2: the width follows the drawable's aspect ratio at the given height */
	private final boolean adjustHeight;
	
	/** The resource id of the ancestor whose size limits this ImageView, or -1 */
	private final int parentId;
	
	/** The ratio for the width relative to the parent's width */
	private final double widthRatio;

	/** The ratio for the height relative to the parent's height */
	private final double heightRatio;
	
	
	/**
	 * @param context The Context
	 * @param attrs The AttributeSet
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	/**
	 * @param context The Context
	 * @param attrs The AttributeSet
	 * @param defStyle The default Style
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
    	// adjust is a bit mask: 1 sets adjustWidth, 2 sets adjustHeight and 3 sets both; the
    	// default of 0 leaves measuring unchanged.
    	adjustWidth = (
    		(typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1
    	);
    	adjustHeight = (
    		(typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2
    	);
    	parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestor, -1);
    	// Both ratios default to 1, and when both are 1 onMeasure skips the ancestor lookup
    	// entirely.
    	widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    	heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    	
    	// A TypedArray must be recycled once its values have been read.
    	typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		@SuppressWarnings("unused")
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight(); 
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		double widthTotal = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double heightTotal = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Walks up the parent chain to the view whose id is parentId; if no ancestor matches, the
		// totals stay as the specs gave them.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View view = (View) getParent();
			
			while (view != null) {
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					
					if (layoutParams != null) {
						// Uses the ancestor's fixed layout width when it is positive, otherwise
						// its last measured width, times the ratio minus this view's padding.
						// Example: a layout width of 400, widthRatio 0.5 and padding 20 give a cap
						// of 180.
						double parentWidth = (
			    			layoutParams.width > 0 ? 
							layoutParams.width * widthRatio - horizontalPadding : 
							view.getMeasuredWidth() * widthRatio - horizontalPadding
			    		);
			    		double parentHeight = (
			    			layoutParams.height > 0 ? 
							layoutParams.height * heightRatio - verticalPadding : 
							view.getMeasuredHeight() * heightRatio - verticalPadding
			    		);
						// Caps only shrink the space: a non-positive cap, or available space
						// already smaller than the cap, leaves the total unchanged.
						widthTotal = parentWidth > 0 && widthTotal > parentWidth ? parentWidth : widthTotal;
				    	heightTotal = parentHeight > 0 && heightTotal > parentHeight ? parentHeight : heightTotal;							
					}
					
					break;
				}
				
				view = (View) view.getParent();
			}
		}		
		
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
												
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller factor wins, so the image fits inside both bounds. Example: a
					// 200x100 drawable in 300x300 space gives factors 1.5 and 3, so it is sized to
					// 300x150.
					double xfactor = Math.abs(widthTotal / intrinsicWidth);
					double yfactor = Math.abs(heightTotal / intrinsicHeight);
					double scaleFactor = Math.min(xfactor, yfactor);
					
					// Adding 0.5 before the int cast below rounds to the nearest pixel instead of
					// truncating.
					widthTotal = intrinsicWidth * scaleFactor + 0.5;
					heightTotal = intrinsicHeight * scaleFactor + 0.5;
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)widthTotal + horizontalPadding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)heightTotal + verticalPadding, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		    else if (adjustWidth) {
		    	double intrinsicWidth = drawable.getIntrinsicWidth();
		    	
		    	if (intrinsicWidth > 0) {
		    		// Height follows width. Example: a width of 300 and a 200x100 drawable give
		    		// 150, and the vertical padding is added back for the exact spec.
		    		heightTotal = widthTotal * drawable.getIntrinsicHeight() / 
		    			intrinsicWidth;		    	
		    	
		    		heightTotal += 0.5;
		    	
		    		super.onMeasure(
		    			widthMeasureSpec, 
		    			MeasureSpec.makeMeasureSpec((int)heightTotal + verticalPadding, MeasureSpec.EXACTLY)
		    		);	
		    	}
		    	else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
		    } else if (adjustHeight) {
		    	double intrinsicHeight = drawable.getIntrinsicHeight();
		    	
		    	if (intrinsicHeight > 0) {
		    		// Width follows height by the same rule, with the horizontal padding added
		    		// back for the exact spec.
		    		widthTotal = heightTotal * drawable.getIntrinsicWidth() / 
		    			intrinsicHeight;
		    	
		    		widthTotal += 0.5;
		    	
		    		super.onMeasure(
		    			MeasureSpec.makeMeasureSpec((int)widthTotal + horizontalPadding, MeasureSpec.EXACTLY), 
		    			heightMeasureSpec
		    		);
		    	}
		    	else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
		    }
		    else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }
}
