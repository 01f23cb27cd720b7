/*
 * Inflates or wraps the tab_wallet layout and keeps direct references to its root ScrollView and
 * seventeen child views: four MaterialButtons, two EditTexts and eleven TextViews. Callers go
 * through one of the two inflate overloads or call bind on a tree they already have, and every
 * path ends in bind, which alone invokes the private constructor. bind resolves the children one
 * id at a time in a fixed order and stops at the first that is absent, throwing a
 * NullPointerException with that id's resource name. A returned binding therefore has every field
 * set, and its root is known to be a ScrollView because bind casts it.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

public final class TabWalletBinding implements ViewBinding {
  /**
   * The layout root as a ScrollView; getRoot returns this same object, so adding it to a container
   * attaches the whole wallet tree.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * All view fields are final and assigned exactly once, after bind has checked each for null.
   */
  @NonNull
  public final MaterialButton btnCopySeed;

  @NonNull
  public final MaterialButton btnGenerateAddress;

  @NonNull
  public final MaterialButton btnSarfeesProve;

  @NonNull
  public final MaterialButton btnSendSrmd;

  /**
   * etSendAddress and etSendAmount are typed as EditText, so callers can read and change their
   * text directly; the binding itself only holds the references and never reads them.
   */
  @NonNull
  public final EditText etSendAddress;

  @NonNull
  public final EditText etSendAmount;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvBlocksMined;

  @NonNull
  public final TextView tvGasSpent;

  @NonNull
  public final TextView tvTxReceived;

  @NonNull
  public final TextView tvTxSent;

  @NonNull
  public final TextView tvWalletBalance;

  @NonNull
  public final TextView tvWalletClaimables;

  @NonNull
  public final TextView tvWalletHeightPeers;

  @NonNull
  public final TextView tvWalletPendingBanner;

  @NonNull
  public final TextView tvWalletStakedMonth;

  @NonNull
  public final TextView tvWalletSyncStatus;

  /**
   * Private so that only bind, which has already verified all seventeen views, can construct a
   * binding.
   */
  private TabWalletBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCopySeed,
      @NonNull MaterialButton btnGenerateAddress, @NonNull MaterialButton btnSarfeesProve,
      @NonNull MaterialButton btnSendSrmd, @NonNull EditText etSendAddress,
      @NonNull EditText etSendAmount, @NonNull TextView tvAddress, @NonNull TextView tvBlocksMined,
      @NonNull TextView tvGasSpent, @NonNull TextView tvTxReceived, @NonNull TextView tvTxSent,
      @NonNull TextView tvWalletBalance, @NonNull TextView tvWalletClaimables,
      @NonNull TextView tvWalletHeightPeers, @NonNull TextView tvWalletPendingBanner,
      @NonNull TextView tvWalletStakedMonth, @NonNull TextView tvWalletSyncStatus) {
    this.rootView = rootView;
    this.btnCopySeed = btnCopySeed;
    this.btnGenerateAddress = btnGenerateAddress;
    this.btnSarfeesProve = btnSarfeesProve;
    this.btnSendSrmd = btnSendSrmd;
    this.etSendAddress = etSendAddress;
    this.etSendAmount = etSendAmount;
    this.tvAddress = tvAddress;
    this.tvBlocksMined = tvBlocksMined;
    this.tvGasSpent = tvGasSpent;
    this.tvTxReceived = tvTxReceived;
    this.tvTxSent = tvTxSent;
    this.tvWalletBalance = tvWalletBalance;
    this.tvWalletClaimables = tvWalletClaimables;
    this.tvWalletHeightPeers = tvWalletHeightPeers;
    this.tvWalletPendingBanner = tvWalletPendingBanner;
    this.tvWalletStakedMonth = tvWalletStakedMonth;
    this.tvWalletSyncStatus = tvWalletSyncStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters here, since attachToRoot is false; attaching
    // happens through the explicit addView call, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.tab_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run against the inflated root, never against parent, so same-id views elsewhere in
    // parent cannot be picked up.
    return bind(root);
  }

  @NonNull
  public static TabWalletBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Java keeps labels in their own namespace, so this label and the String of the same name
    // declared after the block do not clash.
    missingId: {
      // Lookups stop at the first miss with id left on the failing view; for example, if
      // tvGasSpent is absent, the eight lookups before it succeed, the ninth breaks with id equal
      // to R.id.tvGasSpent, and the last eight are skipped.
      id = R.id.btnCopySeed;
      MaterialButton btnCopySeed = ViewBindings.findChildViewById(rootView, id);
      if (btnCopySeed == null) {
        break missingId;
      }

      id = R.id.btnGenerateAddress;
      MaterialButton btnGenerateAddress = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateAddress == null) {
        break missingId;
      }

      id = R.id.btnSarfeesProve;
      MaterialButton btnSarfeesProve = ViewBindings.findChildViewById(rootView, id);
      if (btnSarfeesProve == null) {
        break missingId;
      }

      id = R.id.btnSendSrmd;
      MaterialButton btnSendSrmd = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSrmd == null) {
        break missingId;
      }

      id = R.id.etSendAddress;
      EditText etSendAddress = ViewBindings.findChildViewById(rootView, id);
      if (etSendAddress == null) {
        break missingId;
      }

      id = R.id.etSendAmount;
      EditText etSendAmount = ViewBindings.findChildViewById(rootView, id);
      if (etSendAmount == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvBlocksMined;
      TextView tvBlocksMined = ViewBindings.findChildViewById(rootView, id);
      if (tvBlocksMined == null) {
        break missingId;
      }

      id = R.id.tvGasSpent;
      TextView tvGasSpent = ViewBindings.findChildViewById(rootView, id);
      if (tvGasSpent == null) {
        break missingId;
      }

      id = R.id.tvTxReceived;
      TextView tvTxReceived = ViewBindings.findChildViewById(rootView, id);
      if (tvTxReceived == null) {
        break missingId;
      }

      id = R.id.tvTxSent;
      TextView tvTxSent = ViewBindings.findChildViewById(rootView, id);
      if (tvTxSent == null) {
        break missingId;
      }

      id = R.id.tvWalletBalance;
      TextView tvWalletBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletBalance == null) {
        break missingId;
      }

      id = R.id.tvWalletClaimables;
      TextView tvWalletClaimables = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletClaimables == null) {
        break missingId;
      }

      id = R.id.tvWalletHeightPeers;
      TextView tvWalletHeightPeers = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletHeightPeers == null) {
        break missingId;
      }

      id = R.id.tvWalletPendingBanner;
      TextView tvWalletPendingBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletPendingBanner == null) {
        break missingId;
      }

      id = R.id.tvWalletStakedMonth;
      TextView tvWalletStakedMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletStakedMonth == null) {
        break missingId;
      }

      id = R.id.tvWalletSyncStatus;
      TextView tvWalletSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletSyncStatus == null) {
        break missingId;
      }

      // Only reached when every lookup found its view; the ScrollView cast throws
      // ClassCastException for any other root type.
      return new TabWalletBinding((ScrollView) rootView, btnCopySeed, btnGenerateAddress,
          btnSarfeesProve, btnSendSrmd, etSendAddress, etSendAmount, tvAddress, tvBlocksMined,
          tvGasSpent, tvTxReceived, tvTxSent, tvWalletBalance, tvWalletClaimables,
          tvWalletHeightPeers, tvWalletPendingBanner, tvWalletStakedMonth, tvWalletSyncStatus);
    }
    // Converts the failing id into its package:type/entry resource name so the thrown message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
