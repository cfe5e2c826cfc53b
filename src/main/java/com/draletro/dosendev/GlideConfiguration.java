package com.draletro.dosendev;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(f_2 builder) {
    // Glide decodes bitmaps with full 8-bit alpha instead of a smaller format.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
