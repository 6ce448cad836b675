/*
 * Looks up the views of the web deeplink layout by id, without data binding. The views are two
 * buttons, a password field, an action panel and a progress layout. inflate creates the layout and
 * optionally attaches it, then bind resolves each child and builds an immutable holder. getRoot
 * returns the LinearLayout root.
 */
package tw.mivetra.easyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tw.mivetra.easyreader.R;

public final class ActivityWebDeeplinkBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final Button buttonWeb;

  @NonNull
  public final EditText edittextPassword;

  @NonNull
  public final LinearLayout layoutActionPanel;

  @NonNull
  public final LinearLayout layoutProgress;

  private ActivityWebDeeplinkBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull Button buttonWeb, @NonNull EditText edittextPassword,
      @NonNull LinearLayout layoutActionPanel, @NonNull LinearLayout layoutProgress) {
    this.rootView = rootView;
    this.button = button;
    this.buttonWeb = buttonWeb;
    this.edittextPassword = edittextPassword;
    this.layoutActionPanel = layoutActionPanel;
    this.layoutProgress = layoutProgress;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebDeeplinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent for layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebDeeplinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater only uses the parent to create layout params. Attaching
    // is done separately below.
    View root = inflater.inflate(R.layout.activity_web_deeplink, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebDeeplinkBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each lookup stores its id before searching. If a view is missing, the break leaves id
    // pointing at that view, and the message below names it. For example, if button and button_web
    // exist but edittext_password does not, the exception reports edittext_password.
    missingId: {
      id = R.id.button;
      Button button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.button_web;
      Button buttonWeb = rootView.findViewById(id);
      if (buttonWeb == null) {
        break missingId;
      }

      id = R.id.edittext_password;
      EditText edittextPassword = rootView.findViewById(id);
      if (edittextPassword == null) {
        break missingId;
      }

      id = R.id.layout_action_panel;
      LinearLayout layoutActionPanel = rootView.findViewById(id);
      if (layoutActionPanel == null) {
        break missingId;
      }

      id = R.id.layout_progress;
      LinearLayout layoutProgress = rootView.findViewById(id);
      if (layoutProgress == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout.
      return new ActivityWebDeeplinkBinding((LinearLayout) rootView, button, buttonWeb,
          edittextPassword, layoutActionPanel, layoutProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
