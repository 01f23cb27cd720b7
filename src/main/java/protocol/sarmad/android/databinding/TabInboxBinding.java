/*
 * Binds the inbox tab: a ScrollView root containing a refresh MaterialButton, a LinearLayout list
 * and an empty-state TextView. inflate creates the tree and calls bind. bind returns a binding
 * only when all three children are found and otherwise throws naming the missing one.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

/**
 * A view binding class for the layout file tab_inbox.xml.
 */
public final class TabInboxBinding implements ViewBinding {
  private final ScrollView rootView;

  public final MaterialButton btnInboxRefresh;

  public final LinearLayout inboxList;

  public final TextView tvInboxEmpty;

  private TabInboxBinding(ScrollView rootView, MaterialButton btnInboxRefresh,
      LinearLayout inboxList, TextView tvInboxEmpty) {
    this.rootView = rootView;
    this.btnInboxRefresh = btnInboxRefresh;
    this.inboxList = inboxList;
    this.tvInboxEmpty = tvInboxEmpty;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static TabInboxBinding inflate(LayoutInflater inflater) {
    // The root is inflated without a parent, so it carries no container layout parameters until it
    // is added.
    return inflate(inflater, null, false);
  }

  public static TabInboxBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // inflate is told not to attach so it returns the ScrollView itself. Attaching is done
    // afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.tab_inbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TabInboxBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btnInboxRefresh;
      MaterialButton btnInboxRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnInboxRefresh == null) {
        break missingId;
      }

      id = R.id.inboxList;
      LinearLayout inboxList = ViewBindings.findChildViewById(rootView, id);
      if (inboxList == null) {
        break missingId;
      }

      id = R.id.tvInboxEmpty;
      TextView tvInboxEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvInboxEmpty == null) {
        break missingId;
      }

      // The cast to ScrollView throws ClassCastException if the bound root is another view type.
      return new TabInboxBinding((ScrollView) rootView, btnInboxRefresh, inboxList, tvInboxEmpty);
    }
    // If the button and list exist but the empty-state text does not, id is R.id.tvInboxEmpty and
    // the message ends with id/tvInboxEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
