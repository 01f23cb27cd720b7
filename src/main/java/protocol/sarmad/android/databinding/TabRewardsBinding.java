/*
 * Inflates or wraps the tab_rewards layout and keeps direct references to its root ScrollView and
 * fourteen child views, four MaterialButtons and ten TextViews, so callers reach them without
 * repeated lookups. Both inflate overloads end in bind, which looks up every child by id and is
 * the only caller of the private constructor. A binding is therefore either complete or never
 * built: bind either finds every view or throws a NullPointerException naming the first id it
 * could not find.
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

public final class TabRewardsBinding implements ViewBinding {
  /**
   * Root of the layout, stored already cast to ScrollView by bind and handed back unchanged by
   * getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is final and set once in the constructor, and bind reaches the
   * constructor only after every lookup succeeded, so none is null on a built binding.
   */
  @NonNull
  public final MaterialButton btnActivateStaking;

  @NonNull
  public final MaterialButton btnClaimActivityRewards;

  @NonNull
  public final MaterialButton btnClaimStaking;

  @NonNull
  public final MaterialButton btnSubscribeStaking;

  @NonNull
  public final TextView tvActivityClaimable;

  @NonNull
  public final TextView tvActivityClaimed;

  @NonNull
  public final TextView tvActivityCooldown;

  @NonNull
  public final TextView tvActivityEpochSettle;

  @NonNull
  public final TextView tvActivityHours;

  @NonNull
  public final TextView tvStakingClaimable;

  @NonNull
  public final TextView tvStakingClaimed;

  @NonNull
  public final TextView tvStakingMonths;

  @NonNull
  public final TextView tvStakingNextMonthEstimate;

  @NonNull
  public final TextView tvStakingNextPayment;

  /**
   * Private, so instances come only from bind, where every argument was found under the same
   * rootView.
   */
  private TabRewardsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnActivateStaking,
      @NonNull MaterialButton btnClaimActivityRewards, @NonNull MaterialButton btnClaimStaking,
      @NonNull MaterialButton btnSubscribeStaking, @NonNull TextView tvActivityClaimable,
      @NonNull TextView tvActivityClaimed, @NonNull TextView tvActivityCooldown,
      @NonNull TextView tvActivityEpochSettle, @NonNull TextView tvActivityHours,
      @NonNull TextView tvStakingClaimable, @NonNull TextView tvStakingClaimed,
      @NonNull TextView tvStakingMonths, @NonNull TextView tvStakingNextMonthEstimate,
      @NonNull TextView tvStakingNextPayment) {
    this.rootView = rootView;
    this.btnActivateStaking = btnActivateStaking;
    this.btnClaimActivityRewards = btnClaimActivityRewards;
    this.btnClaimStaking = btnClaimStaking;
    this.btnSubscribeStaking = btnSubscribeStaking;
    this.tvActivityClaimable = tvActivityClaimable;
    this.tvActivityClaimed = tvActivityClaimed;
    this.tvActivityCooldown = tvActivityCooldown;
    this.tvActivityEpochSettle = tvActivityEpochSettle;
    this.tvActivityHours = tvActivityHours;
    this.tvStakingClaimable = tvStakingClaimable;
    this.tvStakingClaimed = tvStakingClaimed;
    this.tvStakingMonths = tvStakingMonths;
    this.tvStakingNextMonthEstimate = tvStakingNextMonthEstimate;
    this.tvStakingNextPayment = tvStakingNextPayment;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TabRewardsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabRewardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters from parent
    // while the attach itself is left to addView below; with attachToParent true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.tab_rewards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Views are resolved from the freshly inflated root rather than from parent, so other children
    // of parent are never matched.
    return bind(root);
  }

  @NonNull
  public static TabRewardsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // id is reassigned before each lookup so that at a break it still holds the failing id; if
      // btnClaimStaking is absent, the first two lookups succeed, the third breaks with id equal
      // to R.id.btnClaimStaking, and the remaining eleven never run.
      id = R.id.btnActivateStaking;
      MaterialButton btnActivateStaking = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateStaking == null) {
        break missingId;
      }

      id = R.id.btnClaimActivityRewards;
      MaterialButton btnClaimActivityRewards = ViewBindings.findChildViewById(rootView, id);
      if (btnClaimActivityRewards == null) {
        break missingId;
      }

      id = R.id.btnClaimStaking;
      MaterialButton btnClaimStaking = ViewBindings.findChildViewById(rootView, id);
      if (btnClaimStaking == null) {
        break missingId;
      }

      id = R.id.btnSubscribeStaking;
      MaterialButton btnSubscribeStaking = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribeStaking == null) {
        break missingId;
      }

      id = R.id.tvActivityClaimable;
      TextView tvActivityClaimable = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityClaimable == null) {
        break missingId;
      }

      id = R.id.tvActivityClaimed;
      TextView tvActivityClaimed = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityClaimed == null) {
        break missingId;
      }

      id = R.id.tvActivityCooldown;
      TextView tvActivityCooldown = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityCooldown == null) {
        break missingId;
      }

      id = R.id.tvActivityEpochSettle;
      TextView tvActivityEpochSettle = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityEpochSettle == null) {
        break missingId;
      }

      id = R.id.tvActivityHours;
      TextView tvActivityHours = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityHours == null) {
        break missingId;
      }

      id = R.id.tvStakingClaimable;
      TextView tvStakingClaimable = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingClaimable == null) {
        break missingId;
      }

      id = R.id.tvStakingClaimed;
      TextView tvStakingClaimed = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingClaimed == null) {
        break missingId;
      }

      id = R.id.tvStakingMonths;
      TextView tvStakingMonths = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingMonths == null) {
        break missingId;
      }

      id = R.id.tvStakingNextMonthEstimate;
      TextView tvStakingNextMonthEstimate = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingNextMonthEstimate == null) {
        break missingId;
      }

      id = R.id.tvStakingNextPayment;
      TextView tvStakingNextPayment = ViewBindings.findChildViewById(rootView, id);
      if (tvStakingNextPayment == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null; the cast throws
      // ClassCastException if the root is not a ScrollView.
      return new TabRewardsBinding((ScrollView) rootView, btnActivateStaking,
          btnClaimActivityRewards, btnClaimStaking, btnSubscribeStaking, tvActivityClaimable,
          tvActivityClaimed, tvActivityCooldown, tvActivityEpochSettle, tvActivityHours,
          tvStakingClaimable, tvStakingClaimed, tvStakingMonths, tvStakingNextMonthEstimate,
          tvStakingNextPayment);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, which is
    // appended to the fixed message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
