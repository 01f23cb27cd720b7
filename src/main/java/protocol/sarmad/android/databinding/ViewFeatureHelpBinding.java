/*
 * Inflates or wraps the view_feature_help layout, a MaterialCardView root holding one FrameLayout
 * and three TextViews, and exposes those four children as fields. Both inflate overloads pass the
 * new tree to bind, which finds each child by id in order and either builds the binding or throws
 * a NullPointerException naming the first missing id.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import protocol.sarmad.android.R;

public final class ViewFeatureHelpBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as FrameLayout, so callers get ViewGroup methods such as addView on it without a cast.
   */
  @NonNull
  public final FrameLayout featureActionSlot;

  @NonNull
  public final TextView tvFeatureBenefit;

  @NonNull
  public final TextView tvFeatureTitle;

  @NonNull
  public final TextView tvFeatureWhat;

  private ViewFeatureHelpBinding(@NonNull MaterialCardView rootView,
      @NonNull FrameLayout featureActionSlot, @NonNull TextView tvFeatureBenefit,
      @NonNull TextView tvFeatureTitle, @NonNull TextView tvFeatureWhat) {
    this.rootView = rootView;
    this.featureActionSlot = featureActionSlot;
    this.tvFeatureBenefit = tvFeatureBenefit;
    this.tvFeatureTitle = tvFeatureTitle;
    this.tvFeatureWhat = tvFeatureWhat;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFeatureHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout parameters to the inflater; attaching happens through addView,
   * which requires a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ViewFeatureHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_feature_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFeatureHelpBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // If tvFeatureTitle is absent, the first two lookups succeed, id is left as
      // R.id.tvFeatureTitle, and tvFeatureWhat is never looked up.
      id = R.id.featureActionSlot;
      FrameLayout featureActionSlot = ViewBindings.findChildViewById(rootView, id);
      if (featureActionSlot == null) {
        break missingId;
      }

      id = R.id.tvFeatureBenefit;
      TextView tvFeatureBenefit = ViewBindings.findChildViewById(rootView, id);
      if (tvFeatureBenefit == null) {
        break missingId;
      }

      id = R.id.tvFeatureTitle;
      TextView tvFeatureTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFeatureTitle == null) {
        break missingId;
      }

      id = R.id.tvFeatureWhat;
      TextView tvFeatureWhat = ViewBindings.findChildViewById(rootView, id);
      if (tvFeatureWhat == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the bound root is not a MaterialCardView.
      return new ViewFeatureHelpBinding((MaterialCardView) rootView, featureActionSlot,
          tvFeatureBenefit, tvFeatureTitle, tvFeatureWhat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
