// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A framework Button under the Material name; layouts inflate it by this class name. */
public class MaterialButton extends Button {
  /**
   * Unlike the library's MaterialButton, attributes such as app:icon are ignored here.
   */
  public MaterialButton(Context context) {
    super(context);
  }

  public MaterialButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
