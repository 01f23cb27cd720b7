// Stand-in for androidx.appcompat (not served here): only the members this project calls.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

/** The framework AlertDialog under the androidx name; show, dismiss, isShowing, setMessage are inherited. */
public class AlertDialog extends android.app.AlertDialog {
  protected AlertDialog(Context context) {
    super(context);
  }

  public static class Builder {
    private final Context context;
    private int titleId;
    private View view;
    private boolean cancelable = true;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTitle(int titleId) {
      this.titleId = titleId;
      return this;
    }

    public Builder setView(View view) {
      this.view = view;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public AlertDialog create() {
      AlertDialog dialog = new AlertDialog(context);
      // A title id of 0 is skipped here; androidx's setTitle looks the id up at once, and an
      // unknown id throws.
      if (titleId != 0) {
        dialog.setTitle(titleId);
      }
      if (view != null) {
        dialog.setView(view);
      }
      dialog.setCancelable(cancelable);
      if (cancelable) {
        dialog.setCanceledOnTouchOutside(true);
      }
      return dialog;
    }
  }
}
