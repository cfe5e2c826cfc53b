// Stand-in for Glide's GlideModule (obfuscated as com.bumptech.glide.d.a); a(f_2) is applyOptions.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

	void a(f_2 builder);
}
