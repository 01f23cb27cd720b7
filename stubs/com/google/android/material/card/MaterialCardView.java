// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A framework FrameLayout under the Material name; layouts inflate it by this class name. */
public class MaterialCardView extends FrameLayout {
  /**
   * Unlike the library's CardView-based card, no corners, elevation or stroke are drawn.
   */
  public MaterialCardView(Context context) {
    super(context);
  }

  public MaterialCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaterialCardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
