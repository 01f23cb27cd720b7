// Stand-in for com.google.android.material (not served here): only the members this project calls.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A framework EditText under the Material name; layouts inflate it by this class name. */
public class TextInputEditText extends EditText {
  /**
   * Unlike the library, the hint is not taken from an enclosing TextInputLayout.
   */
  public TextInputEditText(Context context) {
    super(context);
  }

  public TextInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
