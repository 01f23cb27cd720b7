/*
 * Binds one transaction-history card: a MaterialCardView root holding eleven TextViews for amount,
 * parties, gas, height, status, time and related values. Each inflate call produces a fresh card
 * and a fresh binding, and bind can also wrap a card that is already inflated. bind resolves all
 * eleven children before constructing anything, so no partial binding is ever returned. The class
 * holds references only and writes no text into the views.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import protocol.sarmad.android.R;

/**
 * A view binding class for the layout file item_tx_history.xml.
 */
public final class ItemTxHistoryBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView so getRoot gives callers card-specific methods without a cast.
   */
  private final MaterialCardView rootView;

  public final TextView tvHistAmount;

  public final TextView tvHistConfirmEta;

  public final TextView tvHistDirection;

  public final TextView tvHistFrom;

  public final TextView tvHistGas;

  public final TextView tvHistHeight;

  public final TextView tvHistKind;

  public final TextView tvHistStatus;

  public final TextView tvHistTo;

  public final TextView tvHistTxId;

  public final TextView tvHistWhen;

  /**
   * Private, so instances come only from bind after every child has been found. Each field is
   * final and assigned once here.
   */
  private ItemTxHistoryBinding(MaterialCardView rootView, TextView tvHistAmount,
      TextView tvHistConfirmEta, TextView tvHistDirection, TextView tvHistFrom, TextView tvHistGas,
      TextView tvHistHeight, TextView tvHistKind, TextView tvHistStatus, TextView tvHistTo,
      TextView tvHistTxId, TextView tvHistWhen) {
    this.rootView = rootView;
    this.tvHistAmount = tvHistAmount;
    this.tvHistConfirmEta = tvHistConfirmEta;
    this.tvHistDirection = tvHistDirection;
    this.tvHistFrom = tvHistFrom;
    this.tvHistGas = tvHistGas;
    this.tvHistHeight = tvHistHeight;
    this.tvHistKind = tvHistKind;
    this.tvHistStatus = tvHistStatus;
    this.tvHistTo = tvHistTo;
    this.tvHistTxId = tvHistTxId;
    this.tvHistWhen = tvHistWhen;
  }

  @Override
  public MaterialCardView getRoot() {
    return rootView;
  }

  public static ItemTxHistoryBinding inflate(LayoutInflater inflater) {
    // Passing a null parent means the card gets no layout parameters until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  public static ItemTxHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the card itself, not the parent. When
    // attaching is requested, addView needs a non-null parent or it throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_tx_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemTxHistoryBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The lookups run in alphabetical order of their IDs. When several views are missing, only the
    // first in that order is reported. For example, a layout lacking both tvHistGas and tvHistWhen
    // reports tvHistGas.
    missingId: {
      id = R.id.tvHistAmount;
      TextView tvHistAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvHistAmount == null) {
        break missingId;
      }

      id = R.id.tvHistConfirmEta;
      TextView tvHistConfirmEta = ViewBindings.findChildViewById(rootView, id);
      if (tvHistConfirmEta == null) {
        break missingId;
      }

      id = R.id.tvHistDirection;
      TextView tvHistDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvHistDirection == null) {
        break missingId;
      }

      id = R.id.tvHistFrom;
      TextView tvHistFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvHistFrom == null) {
        break missingId;
      }

      id = R.id.tvHistGas;
      TextView tvHistGas = ViewBindings.findChildViewById(rootView, id);
      if (tvHistGas == null) {
        break missingId;
      }

      id = R.id.tvHistHeight;
      TextView tvHistHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvHistHeight == null) {
        break missingId;
      }

      id = R.id.tvHistKind;
      TextView tvHistKind = ViewBindings.findChildViewById(rootView, id);
      if (tvHistKind == null) {
        break missingId;
      }

      id = R.id.tvHistStatus;
      TextView tvHistStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHistStatus == null) {
        break missingId;
      }

      id = R.id.tvHistTo;
      TextView tvHistTo = ViewBindings.findChildViewById(rootView, id);
      if (tvHistTo == null) {
        break missingId;
      }

      id = R.id.tvHistTxId;
      TextView tvHistTxId = ViewBindings.findChildViewById(rootView, id);
      if (tvHistTxId == null) {
        break missingId;
      }

      id = R.id.tvHistWhen;
      TextView tvHistWhen = ViewBindings.findChildViewById(rootView, id);
      if (tvHistWhen == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView; any other root type throws
      // ClassCastException here.
      return new ItemTxHistoryBinding((MaterialCardView) rootView, tvHistAmount, tvHistConfirmEta,
          tvHistDirection, tvHistFrom, tvHistGas, tvHistHeight, tvHistKind, tvHistStatus, tvHistTo,
          tvHistTxId, tvHistWhen);
    }
    // id is left at the failing lookup, so getResourceName turns it into a readable name ending in
    // id/ and the view's entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
