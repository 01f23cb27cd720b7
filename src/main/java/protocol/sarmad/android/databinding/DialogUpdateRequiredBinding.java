/*
 * Holds typed references to the update-required dialog layout: a LinearLayout root with download
 * and exit MaterialButtons and a message TextView. inflate creates the views and then calls bind.
 * bind checks each child in turn and either returns a fully populated binding or throws naming the
 * first absent view. The binding only stores references and sets no text or listeners.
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
 * A view binding class for the layout file dialog_update_required.xml.
 */
public final class DialogUpdateRequiredBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnUpdateDownload;

  public final MaterialButton btnUpdateExit;

  public final TextView tvUpdateMessage;

  private DialogUpdateRequiredBinding(LinearLayout rootView, MaterialButton btnUpdateDownload,
      MaterialButton btnUpdateExit, TextView tvUpdateMessage) {
    this.rootView = rootView;
    this.btnUpdateDownload = btnUpdateDownload;
    this.btnUpdateExit = btnUpdateExit;
    this.tvUpdateMessage = tvUpdateMessage;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogUpdateRequiredBinding inflate(LayoutInflater inflater) {
    // With a null parent the root receives no layout parameters from a container, so whoever adds
    // the view later must supply them.
    return inflate(inflater, null, false);
  }

  public static DialogUpdateRequiredBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching and then calling addView keeps the value passed to bind equal to
    // the layout root, which the cast in bind requires.
    View root = inflater.inflate(R.layout.dialog_update_required, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogUpdateRequiredBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnUpdateDownload;
      MaterialButton btnUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateDownload == null) {
        break missingId;
      }

      id = R.id.btnUpdateExit;
      MaterialButton btnUpdateExit = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateExit == null) {
        break missingId;
      }

      id = R.id.tvUpdateMessage;
      TextView tvUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateMessage == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Binding a view of another type throws
      // ClassCastException here, after all three lookups have succeeded.
      return new DialogUpdateRequiredBinding((LinearLayout) rootView, btnUpdateDownload,
          btnUpdateExit, tvUpdateMessage);
    }
    // The label and this local share the name missingId without clashing, because Java keeps
    // statement labels apart from variable names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
