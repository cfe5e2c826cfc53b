/*
 * Reads the GPU's maximum bitmap size from the first hardware-accelerated draw and stores it in
 * static MaxTextureSize fields.
 */
package com.draletro.dosendev;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout would otherwise skip onDraw.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      MaxTextureSize.width = canvas.getMaximumBitmapWidth();
      MaxTextureSize.height = canvas.getMaximumBitmapHeight();
    }
    // This turns drawing off again after the first pass, so later draws skip onDraw. The size is
    // not recorded if that first canvas was not hardware accelerated.
    setWillNotDraw(true);
  }
}
