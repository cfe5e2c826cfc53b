// Stand-in for Glide's GlideBuilder (obfuscated as com.bumptech.glide.f_2); g is its decode format.
package com.bumptech.glide;

public class f_2 {

	public com.bumptech.glide.load.a_2 g;
}
