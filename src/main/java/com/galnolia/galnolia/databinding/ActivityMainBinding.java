/*
 * Wraps the activity_main layout so callers reach its buttons, IP text field, radio groups and
 * text views through typed final fields instead of repeated id lookups. Either inflate creates the
 * layout and hands its root to bind, or a caller passes an already inflated root straight to bind.
 * bind resolves every child id in a fixed order and either builds the binding with all twenty
 * views or throws at the first one that is absent. After construction the object holds only
 * references and does no further work.
 */
package com.galnolia.galnolia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnolia.galnolia.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top-level view; bind casts the root it receives to LinearLayout before storing it
   * here, so getRoot returns that same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final EditText etIp;

  @NonNull
  public final RadioButton radio2KQuality;

  @NonNull
  public final RadioButton radioAudioOff;

  @NonNull
  public final RadioButton radioAudioOn;

  /**
   * Each radio group is bound separately from the radio buttons; bind does not check which group,
   * if any, a given button sits inside.
   */
  @NonNull
  public final RadioGroup radioGroupAudio;

  @NonNull
  public final RadioGroup radioGroupOrientation;

  @NonNull
  public final RadioGroup radioGroupQuality;

  @NonNull
  public final RadioButton radioHighQuality;

  @NonNull
  public final RadioButton radioLandscape;

  @NonNull
  public final RadioButton radioLowQuality;

  @NonNull
  public final RadioButton radioPortrait;

  @NonNull
  public final RadioButton radioUltraQuality;

  @NonNull
  public final TextView tvPrivacy;

  @NonNull
  public final TextView tvScanTip;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStepTip;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWebsite;

  /**
   * Private, so the only way to obtain an instance is through bind, which passes a view for every
   * argument only after all of them were found.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnSettings,
      @NonNull Button btnStart, @NonNull EditText etIp, @NonNull RadioButton radio2KQuality,
      @NonNull RadioButton radioAudioOff, @NonNull RadioButton radioAudioOn,
      @NonNull RadioGroup radioGroupAudio, @NonNull RadioGroup radioGroupOrientation,
      @NonNull RadioGroup radioGroupQuality, @NonNull RadioButton radioHighQuality,
      @NonNull RadioButton radioLandscape, @NonNull RadioButton radioLowQuality,
      @NonNull RadioButton radioPortrait, @NonNull RadioButton radioUltraQuality,
      @NonNull TextView tvPrivacy, @NonNull TextView tvScanTip, @NonNull TextView tvStatus,
      @NonNull TextView tvStepTip, @NonNull TextView tvVersion, @NonNull TextView tvWebsite) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.btnStart = btnStart;
    this.etIp = etIp;
    this.radio2KQuality = radio2KQuality;
    this.radioAudioOff = radioAudioOff;
    this.radioAudioOn = radioAudioOn;
    this.radioGroupAudio = radioGroupAudio;
    this.radioGroupOrientation = radioGroupOrientation;
    this.radioGroupQuality = radioGroupQuality;
    this.radioHighQuality = radioHighQuality;
    this.radioLandscape = radioLandscape;
    this.radioLowQuality = radioLowQuality;
    this.radioPortrait = radioPortrait;
    this.radioUltraQuality = radioUltraQuality;
    this.tvPrivacy = tvPrivacy;
    this.tvScanTip = tvScanTip;
    this.tvStatus = tvStatus;
    this.tvStepTip = tvStepTip;
    this.tvVersion = tvVersion;
    this.tvWebsite = tvWebsite;
  }

  /**
   * Returns the exact view bind received, now typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params generated from a
   * parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true: the parent still supplies layout
    // params for the root, but attaching is done by hand below so bind always receives the
    // layout's own root rather than the parent that LayoutInflater would otherwise return.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView is invoked on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks under rootView for each required id in turn; rootView must itself be a LinearLayout, or
   * the cast at construction throws ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error.
    int id;
    missingId: {
      // The lookup order fixes which id is reported when several are missing: a root lacking both
      // btnSettings and tvWebsite yields an error naming btnSettings only.
      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.etIp;
      EditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.radio2KQuality;
      RadioButton radio2KQuality = ViewBindings.findChildViewById(rootView, id);
      if (radio2KQuality == null) {
        break missingId;
      }

      id = R.id.radioAudioOff;
      RadioButton radioAudioOff = ViewBindings.findChildViewById(rootView, id);
      if (radioAudioOff == null) {
        break missingId;
      }

      id = R.id.radioAudioOn;
      RadioButton radioAudioOn = ViewBindings.findChildViewById(rootView, id);
      if (radioAudioOn == null) {
        break missingId;
      }

      id = R.id.radioGroupAudio;
      RadioGroup radioGroupAudio = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupAudio == null) {
        break missingId;
      }

      id = R.id.radioGroupOrientation;
      RadioGroup radioGroupOrientation = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupOrientation == null) {
        break missingId;
      }

      id = R.id.radioGroupQuality;
      RadioGroup radioGroupQuality = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupQuality == null) {
        break missingId;
      }

      id = R.id.radioHighQuality;
      RadioButton radioHighQuality = ViewBindings.findChildViewById(rootView, id);
      if (radioHighQuality == null) {
        break missingId;
      }

      id = R.id.radioLandscape;
      RadioButton radioLandscape = ViewBindings.findChildViewById(rootView, id);
      if (radioLandscape == null) {
        break missingId;
      }

      id = R.id.radioLowQuality;
      RadioButton radioLowQuality = ViewBindings.findChildViewById(rootView, id);
      if (radioLowQuality == null) {
        break missingId;
      }

      id = R.id.radioPortrait;
      RadioButton radioPortrait = ViewBindings.findChildViewById(rootView, id);
      if (radioPortrait == null) {
        break missingId;
      }

      id = R.id.radioUltraQuality;
      RadioButton radioUltraQuality = ViewBindings.findChildViewById(rootView, id);
      if (radioUltraQuality == null) {
        break missingId;
      }

      id = R.id.tvPrivacy;
      TextView tvPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacy == null) {
        break missingId;
      }

      id = R.id.tvScanTip;
      TextView tvScanTip = ViewBindings.findChildViewById(rootView, id);
      if (tvScanTip == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStepTip;
      TextView tvStepTip = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTip == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWebsite;
      TextView tvWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsite == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded, so every constructor argument is non-null.
      return new ActivityMainBinding((LinearLayout) rootView, btnSettings, btnStart, etIp,
          radio2KQuality, radioAudioOff, radioAudioOn, radioGroupAudio, radioGroupOrientation,
          radioGroupQuality, radioHighQuality, radioLandscape, radioLowQuality, radioPortrait,
          radioUltraQuality, tvPrivacy, tvScanTip, tvStatus, tvStepTip, tvVersion, tvWebsite);
    }
    // Reached only through a break, and each break directly follows assigning id, so id still
    // holds the lookup that failed; getResourceName turns it into the package:type/name form used
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
