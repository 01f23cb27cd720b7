/*
 * Binds the history tab layout, a ScrollView root holding five MaterialButtons, an EditText, a
 * LinearLayout list and two TextViews. inflate produces the views and passes the root to bind.
 * bind finds each child by ID and throws on the first one absent, so a returned binding has no
 * null fields. The binding stores references only; limits, list rows and counts are handled by
 * whoever uses these views.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

/**
 * A view binding class for the layout file tab_history.xml.
 */
public final class TabHistoryBinding implements ViewBinding {
  private final ScrollView rootView;

  /**
   * There are three limit buttons, and each is a separate view. Their numeric suffixes are only
   * part of the ID names and carry no value into the code.
   */
  public final MaterialButton btnHistoryLimit100;

  public final MaterialButton btnHistoryLimit20;

  public final MaterialButton btnHistoryLimit50;

  public final MaterialButton btnHistoryShow;

  public final MaterialButton btnHistoryStop;

  /**
   * A plain EditText, unlike the TextInputEditText fields in other tabs, so no input-layout
   * features are tied to it here.
   */
  public final EditText etHistoryLimit;

  /**
   * historyList is a LinearLayout container. The binding adds no children to it.
   */
  public final LinearLayout historyList;

  public final TextView tvHistoryCount;

  public final TextView tvHistoryEmpty;

  /**
   * Private, so only bind creates instances, once all nine children are found.
   */
  private TabHistoryBinding(ScrollView rootView, MaterialButton btnHistoryLimit100,
      MaterialButton btnHistoryLimit20, MaterialButton btnHistoryLimit50,
      MaterialButton btnHistoryShow, MaterialButton btnHistoryStop, EditText etHistoryLimit,
      LinearLayout historyList, TextView tvHistoryCount, TextView tvHistoryEmpty) {
    this.rootView = rootView;
    this.btnHistoryLimit100 = btnHistoryLimit100;
    this.btnHistoryLimit20 = btnHistoryLimit20;
    this.btnHistoryLimit50 = btnHistoryLimit50;
    this.btnHistoryShow = btnHistoryShow;
    this.btnHistoryStop = btnHistoryStop;
    this.etHistoryLimit = etHistoryLimit;
    this.historyList = historyList;
    this.tvHistoryCount = tvHistoryCount;
    this.tvHistoryEmpty = tvHistoryEmpty;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static TabHistoryBinding inflate(LayoutInflater inflater) {
    // A null parent means no layout parameters are derived from a container at inflation time.
    return inflate(inflater, null, false);
  }

  public static TabHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so inflate returns the ScrollView root. When attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.tab_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TabHistoryBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // IDs are checked in string order, which puts btnHistoryLimit100 before btnHistoryLimit20
      // because the character 1 sorts before 2. That order decides which view is named when more
      // than one is missing.
      id = R.id.btnHistoryLimit100;
      MaterialButton btnHistoryLimit100 = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryLimit100 == null) {
        break missingId;
      }

      id = R.id.btnHistoryLimit20;
      MaterialButton btnHistoryLimit20 = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryLimit20 == null) {
        break missingId;
      }

      id = R.id.btnHistoryLimit50;
      MaterialButton btnHistoryLimit50 = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryLimit50 == null) {
        break missingId;
      }

      id = R.id.btnHistoryShow;
      MaterialButton btnHistoryShow = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryShow == null) {
        break missingId;
      }

      id = R.id.btnHistoryStop;
      MaterialButton btnHistoryStop = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryStop == null) {
        break missingId;
      }

      id = R.id.etHistoryLimit;
      EditText etHistoryLimit = ViewBindings.findChildViewById(rootView, id);
      if (etHistoryLimit == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.tvHistoryCount;
      TextView tvHistoryCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryCount == null) {
        break missingId;
      }

      id = R.id.tvHistoryEmpty;
      TextView tvHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryEmpty == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView. Otherwise ClassCastException is
      // thrown after all lookups pass.
      return new TabHistoryBinding((ScrollView) rootView, btnHistoryLimit100, btnHistoryLimit20,
          btnHistoryLimit50, btnHistoryShow, btnHistoryStop, etHistoryLimit, historyList,
          tvHistoryCount, tvHistoryEmpty);
    }
    // The message uses the resource name of the last ID tried, which is the view whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
