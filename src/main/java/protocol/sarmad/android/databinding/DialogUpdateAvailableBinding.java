/*
 * Wraps the update-available dialog layout, a LinearLayout root holding two MaterialButtons and a
 * TextView, in typed fields so callers need no findViewById calls. Both inflate overloads build
 * the view tree and hand it to bind. bind looks up each required child and throws if one is
 * absent, so a binding that is returned always has every field non-null.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

/**
 * A view binding class for the layout file dialog_update_available.xml.
 */
public final class DialogUpdateAvailableBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, which returns it as a LinearLayout rather than a
   * plain View.
   */
  private final LinearLayout rootView;

  public final MaterialButton btnUpdate;

  public final MaterialButton btnUpdateLater;

  public final TextView tvUpdateMessage;

  private DialogUpdateAvailableBinding(LinearLayout rootView, MaterialButton btnUpdate,
      MaterialButton btnUpdateLater, TextView tvUpdateMessage) {
    this.rootView = rootView;
    this.btnUpdate = btnUpdate;
    this.btnUpdateLater = btnUpdateLater;
    this.tvUpdateMessage = tvUpdateMessage;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogUpdateAvailableBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogUpdateAvailableBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root itself and not the
    // parent. The parent only supplies layout parameters, and the view is attached by hand below.
    // With attachToParent true and a null parent, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_update_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogUpdateAvailableBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnUpdateLater;
      MaterialButton btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.tvUpdateMessage;
      TextView tvUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateMessage == null) {
        break missingId;
      }

      return new DialogUpdateAvailableBinding((LinearLayout) rootView, btnUpdate, btnUpdateLater,
          tvUpdateMessage);
    }
    // id still holds the lookup that failed. If both buttons exist but tvUpdateMessage does not,
    // the message ends with id/tvUpdateMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
