package com.draletro.dosendev;

/**
 * The GPU's largest bitmap size, recorded by MaxTextureSizeLinearLayout (0 until then).
 */
public class MaxTextureSize {
	/**
	 * Both stay 0 until recorded, so readers must treat 0 as unknown.
	 */
	public static int width;
	public static int height;
}
