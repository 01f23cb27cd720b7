// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** A framework CheckBox under the Material name; layouts inflate it by this class name. */
public class MaterialCheckBox extends CheckBox {
  /**
   * Unlike the library, Material theme colors are not applied to the box.
   */
  public MaterialCheckBox(Context context) {
    super(context);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
