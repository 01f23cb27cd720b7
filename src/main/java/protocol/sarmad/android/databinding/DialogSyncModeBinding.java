/*
 * Gives typed access to the three buttons and the text view of the dialog_sync_mode layout, whose
 * root is a LinearLayout. inflate creates the tree and passes its root to bind. bind resolves each
 * view in order and either builds a complete binding through the private constructor or throws a
 * NullPointerException naming the first id it could not find.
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
 * Every field is final and set once, so an instance always matches the single tree it was bound
 * to.
 */
public final class DialogSyncModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSyncCancel;

  @NonNull
  public final MaterialButton btnSyncFast;

  @NonNull
  public final MaterialButton btnSyncFull;

  @NonNull
  public final TextView tvSyncBody;

  private DialogSyncModeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSyncCancel, @NonNull MaterialButton btnSyncFast,
      @NonNull MaterialButton btnSyncFull, @NonNull TextView tvSyncBody) {
    this.rootView = rootView;
    this.btnSyncCancel = btnSyncCancel;
    this.btnSyncFast = btnSyncFast;
    this.btnSyncFull = btnSyncFull;
    this.tvSyncBody = tvSyncBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root parent-appropriate layout params while
    // still returning the root itself for bind.
    View root = inflater.inflate(R.layout.dialog_sync_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is a LinearLayout containing all four ids below it. A view under one of
   * these ids of another class raises ClassCastException at its assignment.
   */
  @NonNull
  public static DialogSyncModeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Any break leaves the block with id holding the failed lookup and goes straight to the throw.
    // Example: a missing btnSyncFull stops binding before tvSyncBody is ever searched.
    missingId: {
      id = R.id.btnSyncCancel;
      MaterialButton btnSyncCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncCancel == null) {
        break missingId;
      }

      id = R.id.btnSyncFast;
      MaterialButton btnSyncFast = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncFast == null) {
        break missingId;
      }

      id = R.id.btnSyncFull;
      MaterialButton btnSyncFull = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncFull == null) {
        break missingId;
      }

      id = R.id.tvSyncBody;
      TextView tvSyncBody = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncBody == null) {
        break missingId;
      }

      // Only reached when all four views were found. The cast fails if the root is not a
      // LinearLayout.
      return new DialogSyncModeBinding((LinearLayout) rootView, btnSyncCancel, btnSyncFast,
          btnSyncFull, tvSyncBody);
    }
    // Converts the id of the first missing view into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
