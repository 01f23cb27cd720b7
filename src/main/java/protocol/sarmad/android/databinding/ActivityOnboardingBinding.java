/*
 * Gives typed, non-null access to the seventeen child views of the activity_onboarding layout,
 * whose root is a ScrollView. inflate creates the tree from the layout and passes its root to
 * bind. bind resolves each child by id in a fixed order, then builds the object through the
 * private constructor. Unlike the main-screen binding, no nested bindings are involved: every
 * field is a direct view reference. A missing view makes bind throw a NullPointerException naming
 * that id instead of returning a binding with gaps.
 */
package protocol.sarmad.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import protocol.sarmad.android.R;

/**
 * Every public field is final and assigned once, so a binding always reflects the tree it was
 * built from. Binding a fresh inflation needs a new instance.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * bind casts its argument to ScrollView, so the activity_onboarding root must be a ScrollView
   * for binding to succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackFromCreate;

  @NonNull
  public final MaterialButton btnBackFromRestore;

  @NonNull
  public final MaterialButton btnCopySeed;

  @NonNull
  public final MaterialButton btnCreateWallet;

  @NonNull
  public final MaterialButton btnFinishCreate;

  @NonNull
  public final MaterialButton btnFinishRestore;

  @NonNull
  public final MaterialButton btnRestoreWallet;

  /**
   * Typed as MaterialCheckBox, so a view with this id of any other class fails the typed
   * assignment in bind.
   */
  @NonNull
  public final MaterialCheckBox cbSeedSaved;

  @NonNull
  public final EditText etConfirmWord;

  @NonNull
  public final EditText etInviterAddress;

  @NonNull
  public final EditText etRestoreSeed;

  /**
   * The three LinearLayout fields are plain view references. This class sets no visibility on them
   * and keeps no state about which one is shown.
   */
  @NonNull
  public final LinearLayout pageCreateSeed;

  @NonNull
  public final LinearLayout pageRestore;

  @NonNull
  public final LinearLayout pageWelcome;

  @NonNull
  public final TextView tvConfirmWordPrompt;

  @NonNull
  public final TextView tvInviterStatus;

  @NonNull
  public final TextView tvSeedPhrase;

  /**
   * Private, so instances come only from bind, which passes views it has already checked to be
   * non-null.
   */
  private ActivityOnboardingBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBackFromCreate, @NonNull MaterialButton btnBackFromRestore,
      @NonNull MaterialButton btnCopySeed, @NonNull MaterialButton btnCreateWallet,
      @NonNull MaterialButton btnFinishCreate, @NonNull MaterialButton btnFinishRestore,
      @NonNull MaterialButton btnRestoreWallet, @NonNull MaterialCheckBox cbSeedSaved,
      @NonNull EditText etConfirmWord, @NonNull EditText etInviterAddress,
      @NonNull EditText etRestoreSeed, @NonNull LinearLayout pageCreateSeed,
      @NonNull LinearLayout pageRestore, @NonNull LinearLayout pageWelcome,
      @NonNull TextView tvConfirmWordPrompt, @NonNull TextView tvInviterStatus,
      @NonNull TextView tvSeedPhrase) {
    this.rootView = rootView;
    this.btnBackFromCreate = btnBackFromCreate;
    this.btnBackFromRestore = btnBackFromRestore;
    this.btnCopySeed = btnCopySeed;
    this.btnCreateWallet = btnCreateWallet;
    this.btnFinishCreate = btnFinishCreate;
    this.btnFinishRestore = btnFinishRestore;
    this.btnRestoreWallet = btnRestoreWallet;
    this.cbSeedSaved = cbSeedSaved;
    this.etConfirmWord = etConfirmWord;
    this.etInviterAddress = etInviterAddress;
    this.etRestoreSeed = etRestoreSeed;
    this.pageCreateSeed = pageCreateSeed;
    this.pageRestore = pageRestore;
    this.pageWelcome = pageWelcome;
    this.tvConfirmWordPrompt = tvConfirmWordPrompt;
    this.tvInviterStatus = tvInviterStatus;
    this.tvSeedPhrase = tvSeedPhrase;
  }

  /**
   * Returns the view handed to bind, unchanged across calls.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is supplied, so the root gets no layout params generated from a container.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails at addView, because parent is used there without
   * a check.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent, and bind receives the right view.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding follows attachment, so lookups run on the tree in its final place.
    return bind(root);
  }

  /**
   * Precondition: rootView is a ScrollView whose subtree contains all seventeen ids. Any absence
   * ends in a thrown exception, never in a null field.
   */
  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A break from any lookup jumps past the return to the throw, with id left on the first view
    // not found. Example: if etRestoreSeed is missing, the earlier ten lookups succeed and the
    // message names etRestoreSeed.
    missingId: {
      id = R.id.btnBackFromCreate;
      // The search covers rootView's descendants, not rootView itself, and a view of the wrong
      // class under this id raises ClassCastException rather than null.
      MaterialButton btnBackFromCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnBackFromCreate == null) {
        break missingId;
      }

      id = R.id.btnBackFromRestore;
      MaterialButton btnBackFromRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnBackFromRestore == null) {
        break missingId;
      }

      id = R.id.btnCopySeed;
      MaterialButton btnCopySeed = ViewBindings.findChildViewById(rootView, id);
      if (btnCopySeed == null) {
        break missingId;
      }

      id = R.id.btnCreateWallet;
      MaterialButton btnCreateWallet = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateWallet == null) {
        break missingId;
      }

      id = R.id.btnFinishCreate;
      MaterialButton btnFinishCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnFinishCreate == null) {
        break missingId;
      }

      id = R.id.btnFinishRestore;
      MaterialButton btnFinishRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnFinishRestore == null) {
        break missingId;
      }

      id = R.id.btnRestoreWallet;
      MaterialButton btnRestoreWallet = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreWallet == null) {
        break missingId;
      }

      id = R.id.cbSeedSaved;
      MaterialCheckBox cbSeedSaved = ViewBindings.findChildViewById(rootView, id);
      if (cbSeedSaved == null) {
        break missingId;
      }

      id = R.id.etConfirmWord;
      EditText etConfirmWord = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmWord == null) {
        break missingId;
      }

      id = R.id.etInviterAddress;
      EditText etInviterAddress = ViewBindings.findChildViewById(rootView, id);
      if (etInviterAddress == null) {
        break missingId;
      }

      id = R.id.etRestoreSeed;
      EditText etRestoreSeed = ViewBindings.findChildViewById(rootView, id);
      if (etRestoreSeed == null) {
        break missingId;
      }

      id = R.id.pageCreateSeed;
      LinearLayout pageCreateSeed = ViewBindings.findChildViewById(rootView, id);
      if (pageCreateSeed == null) {
        break missingId;
      }

      id = R.id.pageRestore;
      LinearLayout pageRestore = ViewBindings.findChildViewById(rootView, id);
      if (pageRestore == null) {
        break missingId;
      }

      id = R.id.pageWelcome;
      LinearLayout pageWelcome = ViewBindings.findChildViewById(rootView, id);
      if (pageWelcome == null) {
        break missingId;
      }

      id = R.id.tvConfirmWordPrompt;
      TextView tvConfirmWordPrompt = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmWordPrompt == null) {
        break missingId;
      }

      id = R.id.tvInviterStatus;
      TextView tvInviterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterStatus == null) {
        break missingId;
      }

      id = R.id.tvSeedPhrase;
      TextView tvSeedPhrase = ViewBindings.findChildViewById(rootView, id);
      if (tvSeedPhrase == null) {
        break missingId;
      }

      // Runs only once all lookups are non-null. The cast throws ClassCastException if the root is
      // not a ScrollView.
      return new ActivityOnboardingBinding((ScrollView) rootView, btnBackFromCreate,
          btnBackFromRestore, btnCopySeed, btnCreateWallet, btnFinishCreate, btnFinishRestore,
          btnRestoreWallet, cbSeedSaved, etConfirmWord, etInviterAddress, etRestoreSeed,
          pageCreateSeed, pageRestore, pageWelcome, tvConfirmWordPrompt, tvInviterStatus,
          tvSeedPhrase);
    }
    // Converts the id recorded before the failing lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports only the first missing view in lookup order; later ones are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
