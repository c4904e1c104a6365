/*
 * Binds the activity_step layout, whose root is a ScrollView, and exposes its back button and one
 * text view as typed fields; inflate feeds bind, which throws if either id is missing.
 */
package com.galnolia.galnolia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnolia.galnolia.R;

public final class ActivityStepBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final TextView tvStepOfficialWeb;

  private ActivityStepBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull TextView tvStepOfficialWeb) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tvStepOfficialWeb = tvStepOfficialWeb;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Typed as ScrollView because bind casts the root to that class; passing any other root type
    // to bind throws ClassCastException.
    return rootView;
  }

  @NonNull
  public static ActivityStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the parent supply layout params while still returning
    // the ScrollView root, which is then added by hand if requested.
    View root = inflater.inflate(R.layout.activity_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStepBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names it in the error.
    int id;
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Searched only after btnBack was found, so if both are absent the error names btnBack.
      id = R.id.tvStepOfficialWeb;
      TextView tvStepOfficialWeb = ViewBindings.findChildViewById(rootView, id);
      if (tvStepOfficialWeb == null) {
        break missingId;
      }

      return new ActivityStepBinding((ScrollView) rootView, btnBack, tvStepOfficialWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the missing id, resolved through the root's
    // Resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
