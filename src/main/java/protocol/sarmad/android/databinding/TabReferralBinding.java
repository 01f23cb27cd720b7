/*
 * Wraps the tab_referral layout, giving typed, non-null references to two buttons and five
 * TextViews under a ScrollView root. Both inflate overloads end in bind, which finds each view by
 * id in a fixed order and only then calls the private constructor. The object has no state beyond
 * these final references.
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

import com.google.android.material.button.MaterialButton;

import protocol.sarmad.android.R;

public final class TabReferralBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so callers see it as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClaimReferralRewards;

  @NonNull
  public final MaterialButton btnShareReferralLink;

  @NonNull
  public final TextView tvInviterClaimHint;

  @NonNull
  public final TextView tvInviterClaimable;

  @NonNull
  public final TextView tvInviterClaimed;

  @NonNull
  public final TextView tvMyInviterAddress;

  @NonNull
  public final TextView tvReferralAddress;

  /**
   * Called only from bind after every lookup has succeeded. The argument order must match that
   * call, because the five TextView parameters would still compile if two were swapped.
   */
  private TabReferralBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnClaimReferralRewards,
      @NonNull MaterialButton btnShareReferralLink, @NonNull TextView tvInviterClaimHint,
      @NonNull TextView tvInviterClaimable, @NonNull TextView tvInviterClaimed,
      @NonNull TextView tvMyInviterAddress, @NonNull TextView tvReferralAddress) {
    this.rootView = rootView;
    this.btnClaimReferralRewards = btnClaimReferralRewards;
    this.btnShareReferralLink = btnShareReferralLink;
    this.tvInviterClaimHint = tvInviterClaimHint;
    this.tvInviterClaimable = tvInviterClaimable;
    this.tvInviterClaimed = tvInviterClaimed;
    this.tvMyInviterAddress = tvMyInviterAddress;
    this.tvReferralAddress = tvReferralAddress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabReferralBinding inflate(@NonNull LayoutInflater inflater) {
    // The root stays unattached, so the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the check below. A true attachToParent needs a non-null parent,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.tab_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if bind throws, the root is already in the parent.
    return bind(root);
  }

  @NonNull
  public static TabReferralBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id for the error message.
    int id;
    missingId: {
      // Lookups stop at the first miss. If both buttons are absent, only btnClaimReferralRewards
      // is named in the exception.
      id = R.id.btnClaimReferralRewards;
      MaterialButton btnClaimReferralRewards = ViewBindings.findChildViewById(rootView, id);
      if (btnClaimReferralRewards == null) {
        break missingId;
      }

      id = R.id.btnShareReferralLink;
      MaterialButton btnShareReferralLink = ViewBindings.findChildViewById(rootView, id);
      if (btnShareReferralLink == null) {
        break missingId;
      }

      id = R.id.tvInviterClaimHint;
      TextView tvInviterClaimHint = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterClaimHint == null) {
        break missingId;
      }

      id = R.id.tvInviterClaimable;
      TextView tvInviterClaimable = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterClaimable == null) {
        break missingId;
      }

      id = R.id.tvInviterClaimed;
      TextView tvInviterClaimed = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterClaimed == null) {
        break missingId;
      }

      id = R.id.tvMyInviterAddress;
      TextView tvMyInviterAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMyInviterAddress == null) {
        break missingId;
      }

      id = R.id.tvReferralAddress;
      TextView tvReferralAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralAddress == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a ScrollView throws
      // ClassCastException even when all seven children were found.
      return new TabReferralBinding((ScrollView) rootView, btnClaimReferralRewards,
          btnShareReferralLink, tvInviterClaimHint, tvInviterClaimable, tvInviterClaimed,
          tvMyInviterAddress, tvReferralAddress);
    }
    // Reached only through a break. id holds the first missing view's id, which getResourceName
    // expands for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
