// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A framework LinearLayout under the Material name; layouts inflate it by this class name. */
public class TabLayout extends LinearLayout {
  public TabLayout(Context context) {
    super(context);
  }

  public TabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
