/*
 * Checks the custom views by building them from attribute sets assembled in code. It covers image
 * sizing by aspect ratio with caps taken from an ancestor, tint filters that follow the enabled
 * state, a panel that hides when its animation ends, and a layout that records the canvas's
 * maximum bitmap size once.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Takes alternating attribute ids and string values, e.g. attrs(R.attr.tint, "#ff0000"); an
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static AttributeSet attrs(Object... pairs) {
		AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < pairs.length; i += 2) {
			builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
		}
		return builder.build();
	}

	// A 200x100 image measured in exact bounds; returns the measured size
	private String measure(AspectRatioImageView view, int width, int height) {
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewSizesByItsAttributes() {
		// Adjusting height at a width of 300 gives 300/2 = 150 for the 2:1 image, ignoring the
		// exact height of 1000.
		assertEquals("300x150", measure(new AspectRatioImageView(context, attrs(R.attr.adjust, "width")), 300, 1000));
		// Adjusting width keeps the height of 100 and gives 100*2 = 200.
		assertEquals("200x100", measure(new AspectRatioImageView(context, attrs(R.attr.adjust, "height")), 1000, 100));
		// With both flags set in a 300x300 box, the result is still 300x150.
		assertEquals("300x150", measure(new AspectRatioImageView(context, attrs(R.attr.adjust, "width|height")), 300, 300));
		// capped at half the ancestor's width and a fifth of its height
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView capped = new AspectRatioImageView(context, attrs(R.attr.adjust, "width|height",
				R.attr.ancestor, "@id/recycler", R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.2"));
		ancestor.addView(capped);
		// The caps are 400*0.5 = 200 wide and 400*0.2 = 80 high; the 80 cap applies, and the 2:1
		// image then gives a width of 160.
		assertEquals("160x80", measure(capped, 300, 300));
	}

	@Test
	public void tintableImageViewTintsByItsAttributeAndState() {
		TintableImageView plain = new TintableImageView(context, attrs(R.attr.tint, "#ff0000"));
		// assertEquals relies on PorterDuffColorFilter comparing its colour and mode.
		assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

		TintableImageView stateful = new TintableImageView(context, attrs(R.attr.tint, "@android:color/primary_text_dark"));
		ColorStateList list = context.getColorStateList(android.R.color.primary_text_dark);
		int enabled = list.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
		int disabled = list.getColorForState(new int[0], 0);
		// If both states gave one colour, the disabled check below would prove nothing.
		assertTrue(enabled != disabled);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		stateful.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
	}

	@Test
	public void slidingPanelHidesWhenItsAnimationEnds() {
		SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.animationDuration, "150"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The listener field is called directly with a loaded animation, so no animation has to
		// run.
		panel.animationListener.onAnimationEnd(AnimationUtils.loadAnimation(context, R.anim.fade));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void maxTextureSizeLayoutRecordsTheHardwareLimitsOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, attrs());
		// Drawing starts enabled so that onDraw receives a canvas to read.
		assertFalse(layout.willNotDraw());
		// This canvas reports hardware acceleration and fixed limits of 4096 by 2048.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, MaxTextureSize.width);
		assertEquals(2048, MaxTextureSize.height);
		// Turning willNotDraw on after the first draw stops the limits from being read again.
		assertTrue(layout.willNotDraw());
	}
}
