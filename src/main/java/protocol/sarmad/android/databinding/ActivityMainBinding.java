/*
 * Gives typed, non-null access to the views of the activity_main layout, so callers do not look
 * each one up by id. Both inflate overloads build the view tree from that layout and pass its root
 * to bind. bind finds every required child by id and wraps the eight included tab panels in their
 * own binding objects. It then hands everything to the private constructor. If any required view
 * is absent, bind stops at that id and throws a NullPointerException that names the resource, so
 * no partially filled binding is ever returned.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import protocol.sarmad.android.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot. All fields are final
 * and filled exactly once, because bind only reaches the constructor after every lookup has
 * succeeded.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's outermost view. bind casts the view it receives to FrameLayout, so the
   * activity_main root must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnConsoleExitFullScreen;

  @NonNull
  public final LinearLayout consoleFullscreenOverlay;

  /**
   * The panel fields hold nested binding objects for included layouts rather than raw views. A
   * panel's own children, and its root via getRoot, are reached through these objects.
   */
  @NonNull
  public final TabBroadcastBinding panelBroadcast;

  @NonNull
  public final TabHistoryBinding panelHistory;

  @NonNull
  public final TabInboxBinding panelInbox;

  @NonNull
  public final TabNetworkBinding panelNetwork;

  @NonNull
  public final TabNodeBinding panelNode;

  @NonNull
  public final TabReferralBinding panelReferral;

  @NonNull
  public final TabRewardsBinding panelRewards;

  @NonNull
  public final TabWalletBinding panelWallet;

  @NonNull
  public final FrameLayout screenSaverOverlay;

  @NonNull
  public final ScrollView scrollConsoleFullscreen;

  @NonNull
  public final FrameLayout tabContent;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvConsoleFullscreenTitle;

  @NonNull
  public final TextView tvConsoleLogFullscreen;

  @NonNull
  public final TextView tvNodeStatus;

  @NonNull
  public final TextView tvScreenSaverMining;

  /**
   * Private, so an instance can only come from inflate or bind, which ensure every argument was
   * found in one view tree.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnConsoleExitFullScreen,
      @NonNull LinearLayout consoleFullscreenOverlay, @NonNull TabBroadcastBinding panelBroadcast,
      @NonNull TabHistoryBinding panelHistory, @NonNull TabInboxBinding panelInbox,
      @NonNull TabNetworkBinding panelNetwork, @NonNull TabNodeBinding panelNode,
      @NonNull TabReferralBinding panelReferral, @NonNull TabRewardsBinding panelRewards,
      @NonNull TabWalletBinding panelWallet, @NonNull FrameLayout screenSaverOverlay,
      @NonNull ScrollView scrollConsoleFullscreen, @NonNull FrameLayout tabContent,
      @NonNull TabLayout tabLayout, @NonNull TextView tvAppVersion,
      @NonNull TextView tvConsoleFullscreenTitle, @NonNull TextView tvConsoleLogFullscreen,
      @NonNull TextView tvNodeStatus, @NonNull TextView tvScreenSaverMining) {
    this.rootView = rootView;
    this.btnConsoleExitFullScreen = btnConsoleExitFullScreen;
    this.consoleFullscreenOverlay = consoleFullscreenOverlay;
    this.panelBroadcast = panelBroadcast;
    this.panelHistory = panelHistory;
    this.panelInbox = panelInbox;
    this.panelNetwork = panelNetwork;
    this.panelNode = panelNode;
    this.panelReferral = panelReferral;
    this.panelRewards = panelRewards;
    this.panelWallet = panelWallet;
    this.screenSaverOverlay = screenSaverOverlay;
    this.scrollConsoleFullscreen = scrollConsoleFullscreen;
    this.tabContent = tabContent;
    this.tabLayout = tabLayout;
    this.tvAppVersion = tvAppVersion;
    this.tvConsoleFullscreenTitle = tvConsoleFullscreenTitle;
    this.tvConsoleLogFullscreen = tvConsoleLogFullscreen;
    this.tvNodeStatus = tvNodeStatus;
    this.tvScreenSaverMining = tvScreenSaverMining;
  }

  /**
   * Returns the view that was passed to bind, already cast to FrameLayout, and the same instance
   * on every call.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from, so the root's
   * parent-dependent layout attributes are not applied.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false gives the root layout params suited to that
    // parent without adding it. The inflater therefore returns the layout's own root rather than
    // the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attachment, so the returned object refers to a tree that is
    // already placed in the parent when one was requested.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a FrameLayout whose subtree holds every id looked up below.
   * Otherwise this throws instead of returning a binding.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The labeled block is the single failure exit. Any break skips the return and falls through
    // to the throw, with id still set to the view that was not found. Example: if tabLayout is
    // absent, id equals R.id.tabLayout when the break fires, and the message names that resource.
    missingId: {
      id = R.id.btnConsoleExitFullScreen;
      // findChildViewById searches beneath rootView, not rootView itself. The target type comes
      // from the assignment, so a view with this id but a different class fails with
      // ClassCastException here rather than yielding null.
      MaterialButton btnConsoleExitFullScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnConsoleExitFullScreen == null) {
        break missingId;
      }

      id = R.id.consoleFullscreenOverlay;
      LinearLayout consoleFullscreenOverlay = ViewBindings.findChildViewById(rootView, id);
      if (consoleFullscreenOverlay == null) {
        break missingId;
      }

      id = R.id.panelBroadcast;
      View panelBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (panelBroadcast == null) {
        break missingId;
      }
      // The panel's view is wrapped by its own binding class before the next lookup. Only that
      // binding is kept, and the raw panel view is not stored on this class.
      TabBroadcastBinding binding_panelBroadcast = TabBroadcastBinding.bind(panelBroadcast);

      id = R.id.panelHistory;
      View panelHistory = ViewBindings.findChildViewById(rootView, id);
      if (panelHistory == null) {
        break missingId;
      }
      TabHistoryBinding binding_panelHistory = TabHistoryBinding.bind(panelHistory);

      id = R.id.panelInbox;
      View panelInbox = ViewBindings.findChildViewById(rootView, id);
      if (panelInbox == null) {
        break missingId;
      }
      TabInboxBinding binding_panelInbox = TabInboxBinding.bind(panelInbox);

      id = R.id.panelNetwork;
      View panelNetwork = ViewBindings.findChildViewById(rootView, id);
      if (panelNetwork == null) {
        break missingId;
      }
      TabNetworkBinding binding_panelNetwork = TabNetworkBinding.bind(panelNetwork);

      id = R.id.panelNode;
      View panelNode = ViewBindings.findChildViewById(rootView, id);
      if (panelNode == null) {
        break missingId;
      }
      TabNodeBinding binding_panelNode = TabNodeBinding.bind(panelNode);

      id = R.id.panelReferral;
      View panelReferral = ViewBindings.findChildViewById(rootView, id);
      if (panelReferral == null) {
        break missingId;
      }
      TabReferralBinding binding_panelReferral = TabReferralBinding.bind(panelReferral);

      id = R.id.panelRewards;
      View panelRewards = ViewBindings.findChildViewById(rootView, id);
      if (panelRewards == null) {
        break missingId;
      }
      TabRewardsBinding binding_panelRewards = TabRewardsBinding.bind(panelRewards);

      id = R.id.panelWallet;
      View panelWallet = ViewBindings.findChildViewById(rootView, id);
      if (panelWallet == null) {
        break missingId;
      }
      // Last of the eight included panels. The lookups after this are plain views again.
      TabWalletBinding binding_panelWallet = TabWalletBinding.bind(panelWallet);

      id = R.id.screenSaverOverlay;
      FrameLayout screenSaverOverlay = ViewBindings.findChildViewById(rootView, id);
      if (screenSaverOverlay == null) {
        break missingId;
      }

      id = R.id.scrollConsoleFullscreen;
      ScrollView scrollConsoleFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (scrollConsoleFullscreen == null) {
        break missingId;
      }

      id = R.id.tabContent;
      FrameLayout tabContent = ViewBindings.findChildViewById(rootView, id);
      if (tabContent == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvConsoleFullscreenTitle;
      TextView tvConsoleFullscreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleFullscreenTitle == null) {
        break missingId;
      }

      id = R.id.tvConsoleLogFullscreen;
      TextView tvConsoleLogFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleLogFullscreen == null) {
        break missingId;
      }

      id = R.id.tvNodeStatus;
      TextView tvNodeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeStatus == null) {
        break missingId;
      }

      id = R.id.tvScreenSaverMining;
      TextView tvScreenSaverMining = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenSaverMining == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The cast here means a root of another
      // type fails with ClassCastException even if all children were found.
      return new ActivityMainBinding((FrameLayout) rootView, btnConsoleExitFullScreen,
          consoleFullscreenOverlay, binding_panelBroadcast, binding_panelHistory,
          binding_panelInbox, binding_panelNetwork, binding_panelNode, binding_panelReferral,
          binding_panelRewards, binding_panelWallet, screenSaverOverlay, scrollConsoleFullscreen,
          tabContent, tabLayout, tvAppVersion, tvConsoleFullscreenTitle, tvConsoleLogFullscreen,
          tvNodeStatus, tvScreenSaverMining);
    }
    // Runs only after a break. Converts the numeric id into its full resource name so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type signals that a required view was null, and the message carries the name
    // of the first one missing in lookup order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
