/*
 * Gives typed access to the four child views of the dialog_confirm layout, whose root is a
 * LinearLayout. inflate builds the tree and passes its root to bind. bind looks each view up by id
 * and either returns a complete binding or throws a NullPointerException naming the first missing
 * id.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

/**
 * Fields are final and non-null after construction, since bind only calls the constructor once
 * every lookup succeeded.
 */
public final class DialogConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirmNo;

  @NonNull
  public final MaterialButton btnConfirmYes;

  @NonNull
  public final TextView tvConfirmMessage;

  @NonNull
  public final TextView tvConfirmTitle;

  private DialogConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirmNo, @NonNull MaterialButton btnConfirmYes,
      @NonNull TextView tvConfirmMessage, @NonNull TextView tvConfirmTitle) {
    this.rootView = rootView;
    this.btnConfirmNo = btnConfirmNo;
    this.btnConfirmYes = btnConfirmYes;
    this.tvConfirmMessage = tvConfirmMessage;
    this.tvConfirmTitle = tvConfirmTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself, which is the view bind expects.
    // Attachment, when requested, is done separately below.
    View root = inflater.inflate(R.layout.dialog_confirm, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is a LinearLayout whose descendants include all four ids. A child with
   * a matching id but the wrong class fails with ClassCastException.
   */
  @NonNull
  public static DialogConfirmBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A break from any lookup skips the return and reaches the throw with id naming the missing
    // view. Example: if only tvConfirmTitle is absent, the first three succeed and the message
    // names tvConfirmTitle.
    missingId: {
      id = R.id.btnConfirmNo;
      MaterialButton btnConfirmNo = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmNo == null) {
        break missingId;
      }

      id = R.id.btnConfirmYes;
      MaterialButton btnConfirmYes = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmYes == null) {
        break missingId;
      }

      id = R.id.tvConfirmMessage;
      TextView tvConfirmMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmMessage == null) {
        break missingId;
      }

      id = R.id.tvConfirmTitle;
      TextView tvConfirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups are non-null. The cast requires the root to be a
      // LinearLayout.
      return new DialogConfirmBinding((LinearLayout) rootView, btnConfirmNo, btnConfirmYes,
          tvConfirmMessage, tvConfirmTitle);
    }
    // Turns the recorded id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
