/*
 * Binds EditGroupActivity's five annotated view fields to the views with matching ids under a root
 * view, and sets them back to null on unbind.
 */
package com.calvivia.messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvivia.messenger.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class EditGroupActivity_ViewBinding implements Unbinder {
  private EditGroupActivity target;

  @UiThread
  public EditGroupActivity_ViewBinding(EditGroupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditGroupActivity_ViewBinding(EditGroupActivity target, View source) {
    this.target = target;

    target.toolbarGroupDetails = Utils.findRequiredViewAsType(source, R.id.toolbarGroupDetails, "field 'toolbarGroupDetails'", Toolbar.class);
    target.groupImage = Utils.findRequiredViewAsType(source, R.id.group_image, "field 'groupImage'", CircleImageView.class);
    target.groupNameEditText = Utils.findRequiredViewAsType(source, R.id.groupNameEditText, "field 'groupNameEditText'", EditText.class);
    target.statusLabel = Utils.findRequiredViewAsType(source, R.id.statusLabel, "field 'statusLabel'", TextView.class);
    target.button3 = Utils.findRequiredViewAsType(source, R.id.button3, "field 'button3'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditGroupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarGroupDetails = null;
    target.groupImage = null;
    target.groupNameEditText = null;
    target.statusLabel = null;
    target.button3 = null;
  }
}
