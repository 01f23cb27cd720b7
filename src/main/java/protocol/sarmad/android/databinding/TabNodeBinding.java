/*
 * Wraps the tab_node layout, the largest of these tabs, giving typed, non-null references to
 * twenty-eight child views. These include buttons, switches, row containers, a console card with
 * its own nested ScrollView, and a NodeStartProgressView from the app's ui package. Control flows
 * from either inflate overload into bind, which finds every view by id in a fixed order before the
 * private constructor stores them. Whoever holds the object reads the public fields directly;
 * getRoot returns the outer ScrollView that has to be placed in a hierarchy if inflate did not
 * attach it.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import protocol.sarmad.android.R;
import protocol.sarmad.android.ui.NodeStartProgressView;

public final class TabNodeBinding implements ViewBinding {
  /**
   * The outer ScrollView of the layout, separate from scrollConsole, which is a second ScrollView
   * nested inside it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClaimBond;

  @NonNull
  public final MaterialButton btnConsoleFullScreen;

  @NonNull
  public final MaterialButton btnLockBond;

  @NonNull
  public final MaterialButton btnResetNetwork;

  @NonNull
  public final MaterialButton btnResumeMining;

  @NonNull
  public final MaterialButton btnScreenSaver;

  @NonNull
  public final MaterialButton btnStartNode;

  @NonNull
  public final MaterialButton btnStopNode;

  @NonNull
  public final MaterialButton btnUnbond;

  @NonNull
  public final MaterialCardView cardConsole;

  @NonNull
  public final LinearLayout rowNetworkClock;

  @NonNull
  public final LinearLayout rowNetworkDate;

  @NonNull
  public final LinearLayout rowPeerCount;

  /**
   * A ScrollView inside the root ScrollView. It is found by its own id and is never the object
   * getRoot returns.
   */
  @NonNull
  public final ScrollView scrollConsole;

  /**
   * Its type comes from the app's ui package. If the layout gives this id a view of another class,
   * the assignment in bind throws ClassCastException instead of reporting a missing view.
   */
  @NonNull
  public final NodeStartProgressView startProgressView;

  @NonNull
  public final SwitchMaterial switchChargeOnly;

  @NonNull
  public final SwitchMaterial switchKeepScreenOn;

  @NonNull
  public final SwitchMaterial switchMining;

  @NonNull
  public final TextView tvBlockHeight;

  @NonNull
  public final TextView tvBondStatus;

  @NonNull
  public final TextView tvConsoleLog;

  @NonNull
  public final TextView tvConsoleTitle;

  @NonNull
  public final TextView tvDeveloperOptions;

  @NonNull
  public final TextView tvNetworkClock;

  @NonNull
  public final TextView tvNetworkDate;

  @NonNull
  public final TextView tvPeerCount;

  @NonNull
  public final TextView tvPending;

  @NonNull
  public final TextView tvUserBalance;

  /**
   * Parameters must stay in the same order as the argument list in bind. Runs of the same type,
   * such as the nine MaterialButtons, would still compile if two were swapped but would bind each
   * field to the wrong view.
   */
  private TabNodeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClaimBond,
      @NonNull MaterialButton btnConsoleFullScreen, @NonNull MaterialButton btnLockBond,
      @NonNull MaterialButton btnResetNetwork, @NonNull MaterialButton btnResumeMining,
      @NonNull MaterialButton btnScreenSaver, @NonNull MaterialButton btnStartNode,
      @NonNull MaterialButton btnStopNode, @NonNull MaterialButton btnUnbond,
      @NonNull MaterialCardView cardConsole, @NonNull LinearLayout rowNetworkClock,
      @NonNull LinearLayout rowNetworkDate, @NonNull LinearLayout rowPeerCount,
      @NonNull ScrollView scrollConsole, @NonNull NodeStartProgressView startProgressView,
      @NonNull SwitchMaterial switchChargeOnly, @NonNull SwitchMaterial switchKeepScreenOn,
      @NonNull SwitchMaterial switchMining, @NonNull TextView tvBlockHeight,
      @NonNull TextView tvBondStatus, @NonNull TextView tvConsoleLog,
      @NonNull TextView tvConsoleTitle, @NonNull TextView tvDeveloperOptions,
      @NonNull TextView tvNetworkClock, @NonNull TextView tvNetworkDate,
      @NonNull TextView tvPeerCount, @NonNull TextView tvPending, @NonNull TextView tvUserBalance) {
    this.rootView = rootView;
    this.btnClaimBond = btnClaimBond;
    this.btnConsoleFullScreen = btnConsoleFullScreen;
    this.btnLockBond = btnLockBond;
    this.btnResetNetwork = btnResetNetwork;
    this.btnResumeMining = btnResumeMining;
    this.btnScreenSaver = btnScreenSaver;
    this.btnStartNode = btnStartNode;
    this.btnStopNode = btnStopNode;
    this.btnUnbond = btnUnbond;
    this.cardConsole = cardConsole;
    this.rowNetworkClock = rowNetworkClock;
    this.rowNetworkDate = rowNetworkDate;
    this.rowPeerCount = rowPeerCount;
    this.scrollConsole = scrollConsole;
    this.startProgressView = startProgressView;
    this.switchChargeOnly = switchChargeOnly;
    this.switchKeepScreenOn = switchKeepScreenOn;
    this.switchMining = switchMining;
    this.tvBlockHeight = tvBlockHeight;
    this.tvBondStatus = tvBondStatus;
    this.tvConsoleLog = tvConsoleLog;
    this.tvConsoleTitle = tvConsoleTitle;
    this.tvDeveloperOptions = tvDeveloperOptions;
    this.tvNetworkClock = tvNetworkClock;
    this.tvNetworkDate = tvNetworkDate;
    this.tvPeerCount = tvPeerCount;
    this.tvPending = tvPending;
    this.tvUserBalance = tvUserBalance;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached; the caller adds getRoot to a container when it is ready.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; the check below does that. attachToParent set to true
    // requires a non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.tab_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so a failure in bind leaves the root already inside the
    // parent.
    return bind(root);
  }

  @NonNull
  public static TabNodeBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id for the error message.
    int id;
    missingId: {
      // Lookups follow this order and stop at the first miss. If btnUnbond and tvPending are both
      // absent, the exception names only btnUnbond.
      id = R.id.btnClaimBond;
      // The lookup's generic result is cast to the declared type on assignment, so an id bound to
      // a different view class fails with ClassCastException, not with the missing-view exception
      // below.
      MaterialButton btnClaimBond = ViewBindings.findChildViewById(rootView, id);
      if (btnClaimBond == null) {
        break missingId;
      }

      id = R.id.btnConsoleFullScreen;
      MaterialButton btnConsoleFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnConsoleFullScreen == null) {
        break missingId;
      }

      id = R.id.btnLockBond;
      MaterialButton btnLockBond = ViewBindings.findChildViewById(rootView, id);
      if (btnLockBond == null) {
        break missingId;
      }

      id = R.id.btnResetNetwork;
      MaterialButton btnResetNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnResetNetwork == null) {
        break missingId;
      }

      id = R.id.btnResumeMining;
      MaterialButton btnResumeMining = ViewBindings.findChildViewById(rootView, id);
      if (btnResumeMining == null) {
        break missingId;
      }

      id = R.id.btnScreenSaver;
      MaterialButton btnScreenSaver = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenSaver == null) {
        break missingId;
      }

      id = R.id.btnStartNode;
      MaterialButton btnStartNode = ViewBindings.findChildViewById(rootView, id);
      if (btnStartNode == null) {
        break missingId;
      }

      id = R.id.btnStopNode;
      MaterialButton btnStopNode = ViewBindings.findChildViewById(rootView, id);
      if (btnStopNode == null) {
        break missingId;
      }

      id = R.id.btnUnbond;
      MaterialButton btnUnbond = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbond == null) {
        break missingId;
      }

      id = R.id.cardConsole;
      MaterialCardView cardConsole = ViewBindings.findChildViewById(rootView, id);
      if (cardConsole == null) {
        break missingId;
      }

      // The three row containers are LinearLayouts, looked up separately from the TextViews with
      // similar names that are bound further down.
      id = R.id.rowNetworkClock;
      LinearLayout rowNetworkClock = ViewBindings.findChildViewById(rootView, id);
      if (rowNetworkClock == null) {
        break missingId;
      }

      id = R.id.rowNetworkDate;
      LinearLayout rowNetworkDate = ViewBindings.findChildViewById(rootView, id);
      if (rowNetworkDate == null) {
        break missingId;
      }

      id = R.id.rowPeerCount;
      LinearLayout rowPeerCount = ViewBindings.findChildViewById(rootView, id);
      if (rowPeerCount == null) {
        break missingId;
      }

      // Unlike the root, this ScrollView is found as a child by id, so it must carry the
      // scrollConsole id in the layout.
      id = R.id.scrollConsole;
      ScrollView scrollConsole = ViewBindings.findChildViewById(rootView, id);
      if (scrollConsole == null) {
        break missingId;
      }

      id = R.id.startProgressView;
      NodeStartProgressView startProgressView = ViewBindings.findChildViewById(rootView, id);
      if (startProgressView == null) {
        break missingId;
      }

      // The three switches come next, in the same order as the constructor's SwitchMaterial
      // parameters.
      id = R.id.switchChargeOnly;
      SwitchMaterial switchChargeOnly = ViewBindings.findChildViewById(rootView, id);
      if (switchChargeOnly == null) {
        break missingId;
      }

      id = R.id.switchKeepScreenOn;
      SwitchMaterial switchKeepScreenOn = ViewBindings.findChildViewById(rootView, id);
      if (switchKeepScreenOn == null) {
        break missingId;
      }

      id = R.id.switchMining;
      SwitchMaterial switchMining = ViewBindings.findChildViewById(rootView, id);
      if (switchMining == null) {
        break missingId;
      }

      id = R.id.tvBlockHeight;
      TextView tvBlockHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockHeight == null) {
        break missingId;
      }

      id = R.id.tvBondStatus;
      TextView tvBondStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBondStatus == null) {
        break missingId;
      }

      id = R.id.tvConsoleLog;
      TextView tvConsoleLog = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleLog == null) {
        break missingId;
      }

      id = R.id.tvConsoleTitle;
      TextView tvConsoleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleTitle == null) {
        break missingId;
      }

      id = R.id.tvDeveloperOptions;
      TextView tvDeveloperOptions = ViewBindings.findChildViewById(rootView, id);
      if (tvDeveloperOptions == null) {
        break missingId;
      }

      id = R.id.tvNetworkClock;
      TextView tvNetworkClock = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkClock == null) {
        break missingId;
      }

      id = R.id.tvNetworkDate;
      TextView tvNetworkDate = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkDate == null) {
        break missingId;
      }

      id = R.id.tvPeerCount;
      TextView tvPeerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPeerCount == null) {
        break missingId;
      }

      id = R.id.tvPending;
      TextView tvPending = ViewBindings.findChildViewById(rootView, id);
      if (tvPending == null) {
        break missingId;
      }

      // The last lookup. Passing it means all twenty-eight children are present and the block runs
      // to the return.
      id = R.id.tvUserBalance;
      TextView tvUserBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvUserBalance == null) {
        break missingId;
      }

      // The root is cast here without a check, so a root that is not a ScrollView throws
      // ClassCastException even after every child lookup succeeded.
      return new TabNodeBinding((ScrollView) rootView, btnClaimBond, btnConsoleFullScreen,
          btnLockBond, btnResetNetwork, btnResumeMining, btnScreenSaver, btnStartNode, btnStopNode,
          btnUnbond, cardConsole, rowNetworkClock, rowNetworkDate, rowPeerCount, scrollConsole,
          startProgressView, switchChargeOnly, switchKeepScreenOn, switchMining, tvBlockHeight,
          tvBondStatus, tvConsoleLog, tvConsoleTitle, tvDeveloperOptions, tvNetworkClock,
          tvNetworkDate, tvPeerCount, tvPending, tvUserBalance);
    }
    // Runs only after a break. id holds the id of the first view that was not found, and
    // getResourceName expands it to its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException whose message names the missing view, so one absent id in the layout
    // stops binding of the whole tab.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
