/*
 * Binds the broadcast tab layout, a ScrollView root with twelve required children. These are four
 * LinearLayout containers, three MaterialButtons, two TextInputEditText fields, two Spinners and a
 * SwitchMaterial. inflate builds the tree, and bind resolves every child by ID before building the
 * binding. bind throws on the first one missing, so callers can use every field without null
 * checks. No adapters, listeners or text are set here, so filling spinners and containers is left
 * to the caller.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import protocol.sarmad.android.R;

/**
 * A view binding class for the layout file tab_broadcast.xml.
 */
public final class TabBroadcastBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot returns it without a cast. bind throws ClassCastException if
   * the root is another type.
   */
  private final ScrollView rootView;

  /**
   * broadcastManageList, broadcastOptionsList, broadcastOptionsSection and broadcastResultsSection
   * are all plain LinearLayouts. The binding gives no content to any of them.
   */
  public final LinearLayout broadcastManageList;

  public final LinearLayout broadcastOptionsList;

  public final LinearLayout broadcastOptionsSection;

  public final LinearLayout broadcastResultsSection;

  public final MaterialButton btnAddBroadcastOption;

  public final MaterialButton btnBroadcastRefresh;

  public final MaterialButton btnPublishBroadcast;

  /**
   * The title and body fields are TextInputEditText. Their text is read and written through these
   * references; the binding keeps no copy of it.
   */
  public final TextInputEditText etBroadcastBody;

  public final TextInputEditText etBroadcastTitle;

  /**
   * Both spinners are bound with no adapter attached, so any selection logic depends on the caller
   * setting one.
   */
  public final Spinner spinBroadcastType;

  public final Spinner spinResultsVisibility;

  /**
   * The switch's checked state lives in the view; the binding only points to it.
   */
  public final SwitchMaterial swBroadcastFreeText;

  /**
   * Private, so only bind constructs a binding, after all twelve lookups have succeeded. Argument
   * order must match the field list.
   */
  private TabBroadcastBinding(ScrollView rootView, LinearLayout broadcastManageList,
      LinearLayout broadcastOptionsList, LinearLayout broadcastOptionsSection,
      LinearLayout broadcastResultsSection, MaterialButton btnAddBroadcastOption,
      MaterialButton btnBroadcastRefresh, MaterialButton btnPublishBroadcast,
      TextInputEditText etBroadcastBody, TextInputEditText etBroadcastTitle,
      Spinner spinBroadcastType, Spinner spinResultsVisibility, SwitchMaterial swBroadcastFreeText) {
    this.rootView = rootView;
    this.broadcastManageList = broadcastManageList;
    this.broadcastOptionsList = broadcastOptionsList;
    this.broadcastOptionsSection = broadcastOptionsSection;
    this.broadcastResultsSection = broadcastResultsSection;
    this.btnAddBroadcastOption = btnAddBroadcastOption;
    this.btnBroadcastRefresh = btnBroadcastRefresh;
    this.btnPublishBroadcast = btnPublishBroadcast;
    this.etBroadcastBody = etBroadcastBody;
    this.etBroadcastTitle = etBroadcastTitle;
    this.spinBroadcastType = spinBroadcastType;
    this.spinResultsVisibility = spinResultsVisibility;
    this.swBroadcastFreeText = swBroadcastFreeText;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static TabBroadcastBinding inflate(LayoutInflater inflater) {
    // A null parent and no attaching leave the root without container layout parameters until it
    // is added somewhere.
    return inflate(inflater, null, false);
  }

  public static TabBroadcastBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Because attachToRoot is false, inflate returns the ScrollView itself, which bind needs.
    // Attaching is then done by hand, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.tab_broadcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TabBroadcastBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The lookups run in alphabetical order of their IDs. A layout missing both
    // btnPublishBroadcast and spinBroadcastType is reported as missing btnPublishBroadcast only,
    // since the first failure exits the block.
    missingId: {
      id = R.id.broadcastManageList;
      LinearLayout broadcastManageList = ViewBindings.findChildViewById(rootView, id);
      if (broadcastManageList == null) {
        break missingId;
      }

      id = R.id.broadcastOptionsList;
      LinearLayout broadcastOptionsList = ViewBindings.findChildViewById(rootView, id);
      if (broadcastOptionsList == null) {
        break missingId;
      }

      id = R.id.broadcastOptionsSection;
      LinearLayout broadcastOptionsSection = ViewBindings.findChildViewById(rootView, id);
      if (broadcastOptionsSection == null) {
        break missingId;
      }

      id = R.id.broadcastResultsSection;
      LinearLayout broadcastResultsSection = ViewBindings.findChildViewById(rootView, id);
      if (broadcastResultsSection == null) {
        break missingId;
      }

      id = R.id.btnAddBroadcastOption;
      MaterialButton btnAddBroadcastOption = ViewBindings.findChildViewById(rootView, id);
      if (btnAddBroadcastOption == null) {
        break missingId;
      }

      id = R.id.btnBroadcastRefresh;
      MaterialButton btnBroadcastRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnBroadcastRefresh == null) {
        break missingId;
      }

      id = R.id.btnPublishBroadcast;
      MaterialButton btnPublishBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishBroadcast == null) {
        break missingId;
      }

      id = R.id.etBroadcastBody;
      TextInputEditText etBroadcastBody = ViewBindings.findChildViewById(rootView, id);
      if (etBroadcastBody == null) {
        break missingId;
      }

      id = R.id.etBroadcastTitle;
      TextInputEditText etBroadcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (etBroadcastTitle == null) {
        break missingId;
      }

      id = R.id.spinBroadcastType;
      Spinner spinBroadcastType = ViewBindings.findChildViewById(rootView, id);
      if (spinBroadcastType == null) {
        break missingId;
      }

      id = R.id.spinResultsVisibility;
      Spinner spinResultsVisibility = ViewBindings.findChildViewById(rootView, id);
      if (spinResultsVisibility == null) {
        break missingId;
      }

      id = R.id.swBroadcastFreeText;
      SwitchMaterial swBroadcastFreeText = ViewBindings.findChildViewById(rootView, id);
      if (swBroadcastFreeText == null) {
        break missingId;
      }

      // Reached only when all twelve references are non-null. The cast to ScrollView is the last
      // check before construction.
      return new TabBroadcastBinding((ScrollView) rootView, broadcastManageList,
          broadcastOptionsList, broadcastOptionsSection, broadcastResultsSection,
          btnAddBroadcastOption, btnBroadcastRefresh, btnPublishBroadcast, etBroadcastBody,
          etBroadcastTitle, spinBroadcastType, spinResultsVisibility, swBroadcastFreeText);
    }
    // id still holds the failed lookup, and getResourceName turns it into a name ending in id/ and
    // the entry, used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
