package com.draletro.dosendev;

/**
 * Attribute sets of the custom views, each in the index order its view reads.
 */
public class ViewAttrs {
	public static class Styleable {
		public static final int[] SlidingPanel = { R.attr.animationDuration };
		public static final int[] TintableImageView = { R.attr.tint };
	}
}
