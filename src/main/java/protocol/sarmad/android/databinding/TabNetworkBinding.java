/*
 * Wraps the tab_network layout so callers get typed, non-null references to its views instead of
 * looking them up one by one. Both inflate overloads end in bind, and a caller that already has an
 * inflated root can call bind directly. bind resolves eleven child views by id and only then calls
 * the private constructor. The finished object holds nothing but final references, so nothing
 * needs to be called on it after construction.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import protocol.sarmad.android.R;

public final class TabNetworkBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the root's type stays ScrollView rather than
   * plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardActivePeers;

  @NonNull
  public final TextView tvActiveNodes;

  @NonNull
  public final TextView tvActiveNodesPool;

  @NonNull
  public final TextView tvDifficulty;

  @NonNull
  public final TextView tvGasBurned;

  @NonNull
  public final TextView tvInviterBurned;

  @NonNull
  public final TextView tvNetworkHeight;

  @NonNull
  public final TextView tvStakingPool;

  @NonNull
  public final TextView tvTotalBurned;

  @NonNull
  public final TextView tvTotalMinted;

  @NonNull
  public final TextView tvTotalTx;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field is set once and
   * is non-null for the object's whole life.
   */
  private TabNetworkBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardActivePeers, @NonNull TextView tvActiveNodes,
      @NonNull TextView tvActiveNodesPool, @NonNull TextView tvDifficulty,
      @NonNull TextView tvGasBurned, @NonNull TextView tvInviterBurned,
      @NonNull TextView tvNetworkHeight, @NonNull TextView tvStakingPool,
      @NonNull TextView tvTotalBurned, @NonNull TextView tvTotalMinted,
      @NonNull TextView tvTotalTx) {
    this.rootView = rootView;
    this.cardActivePeers = cardActivePeers;
    this.tvActiveNodes = tvActiveNodes;
    this.tvActiveNodesPool = tvActiveNodesPool;
    this.tvDifficulty = tvDifficulty;
    this.tvGasBurned = tvGasBurned;
    this.tvInviterBurned = tvInviterBurned;
    this.tvNetworkHeight = tvNetworkHeight;
    this.tvStakingPool = tvStakingPool;
    this.tvTotalBurned = tvTotalBurned;
    this.tvTotalMinted = tvTotalMinted;
    this.tvTotalTx = tvTotalTx;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is left unattached, and the caller must add getRoot to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never done by the inflater; it is left to the check below. A true
    // attachToParent therefore needs a non-null parent, because parent.addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.tab_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if bind throws, the root has already been added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static TabNetworkBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. If tvDifficulty and tvTotalTx
      // are both absent, only tvDifficulty is reported.
      id = R.id.cardActivePeers;
      MaterialCardView cardActivePeers = ViewBindings.findChildViewById(rootView, id);
      if (cardActivePeers == null) {
        break missingId;
      }

      id = R.id.tvActiveNodes;
      TextView tvActiveNodes = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveNodes == null) {
        break missingId;
      }

      id = R.id.tvActiveNodesPool;
      TextView tvActiveNodesPool = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveNodesPool == null) {
        break missingId;
      }

      id = R.id.tvDifficulty;
      TextView tvDifficulty = ViewBindings.findChildViewById(rootView, id);
      if (tvDifficulty == null) {
        break missingId;
      }

      id = R.id.tvGasBurned;
      TextView tvGasBurned = ViewBindings.findChildViewById(rootView, id);
      if (tvGasBurned == null) {
        break missingId;
      }

      id = R.id.tvInviterBurned;
      TextView tvInviterBurned = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterBurned == null) {
        break missingId;
      }

      id = R.id.tvNetworkHeight;
      TextView tvNetworkHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkHeight == null) {
        break missingId;
      }

      id = R.id.tvStakingPool;
      TextView tvStakingPool = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingPool == null) {
        break missingId;
      }

      id = R.id.tvTotalBurned;
      TextView tvTotalBurned = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalBurned == null) {
        break missingId;
      }

      id = R.id.tvTotalMinted;
      TextView tvTotalMinted = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalMinted == null) {
        break missingId;
      }

      id = R.id.tvTotalTx;
      TextView tvTotalTx = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTx == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a ScrollView throws
      // ClassCastException here even when all eleven children were found.
      return new TabNetworkBinding((ScrollView) rootView, cardActivePeers, tvActiveNodes,
          tvActiveNodesPool, tvDifficulty, tvGasBurned, tvInviterBurned, tvNetworkHeight,
          tvStakingPool, tvTotalBurned, tvTotalMinted, tvTotalTx);
    }
    // Reached only through a break. id still holds the value assigned just before the failed
    // lookup, and getResourceName turns it into the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
