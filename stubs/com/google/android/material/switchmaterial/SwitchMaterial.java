// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.switchmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/** A framework Switch under the Material name; layouts inflate it by this class name. */
public class SwitchMaterial extends Switch {
  /**
   * Unlike the library's SwitchCompat-based class, app: switch attributes are ignored here.
   */
  public SwitchMaterial(Context context) {
    super(context);
  }

  public SwitchMaterial(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SwitchMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
