// Stand-in for Glide's DecodeFormat (obfuscated as com.bumptech.glide.load.a_2).
package com.bumptech.glide.load;

public enum a_2 {
	PREFER_ARGB_8888
}
