/*
 * Binds the activity_settings layout, exposing its back control, receiver-update button and two
 * text views as typed fields. inflate builds the layout and passes its root to bind, which looks
 * up the four ids in order and throws on the first absent one.
 */
package com.galnolia.galnolia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnolia.galnolia.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up and stored as a TextView, so any TextView subclass with this id satisfies bind, and
   * only TextView methods are reachable through this field.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final Button btnUpdateReceiver;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final TextView tvUuid;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull Button btnUpdateReceiver, @NonNull TextView tvUpdateStatus,
      @NonNull TextView tvUuid) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnUpdateReceiver = btnUpdateReceiver;
    this.tvUpdateStatus = tvUpdateStatus;
    this.tvUuid = tvUuid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the layout's own LinearLayout; attaching
    // is then done manually and requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error.
    int id;
    missingId: {
      // Order matters only for the error: with btnBack and tvUuid both absent, the exception names
      // btnBack.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnUpdateReceiver;
      Button btnUpdateReceiver = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateReceiver == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.tvUuid;
      TextView tvUuid = ViewBindings.findChildViewById(rootView, id);
      if (tvUuid == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to succeed.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnUpdateReceiver,
          tvUpdateStatus, tvUuid);
    }
    // id holds the id whose lookup failed, since each break happens right after assigning it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
