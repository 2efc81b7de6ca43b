/*
 * Ties MyProfileActivity's @BindView fields to the views of its layout, which ButterKnife.bind
 * sets up, and detaches them again. Each field is found by its id and cast to its declared type. A
 * view that is missing or of another class makes findRequiredViewAsType throw. unbind nulls the
 * same fourteen fields and may run only once per binding.
 */
package com.calvivia.messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvivia.messenger.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyProfileActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which uses null here to mark the binding as cleared.
   */
  private MyProfileActivity target;

  @UiThread
  public MyProfileActivity_ViewBinding(MyProfileActivity target) {
    // The decor view is the root of the whole window, so the search covers the toolbar and
    // everything set by setContentView, which must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyProfileActivity_ViewBinding(MyProfileActivity target, View source) {
    this.target = target;

    // The quoted description names the field in the exception message, for instance when the view
    // under R.id.toolbar is not a Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.profileImageAvatar = Utils.findRequiredViewAsType(source, R.id.profile_image_avatar, "field 'profileImageAvatar'", CircleImageView.class);
    target.userNameLabel = Utils.findRequiredViewAsType(source, R.id.userNameLabel, "field 'userNameLabel'", TextView.class);
    target.msisdnLabel = Utils.findRequiredViewAsType(source, R.id.msisdnLabel, "field 'msisdnLabel'", TextView.class);
    target.photoAndNameHolder = Utils.findRequiredViewAsType(source, R.id.photoAndNameHolder, "field 'photoAndNameHolder'", ConstraintLayout.class);
    target.chatSettingsTxt = Utils.findRequiredViewAsType(source, R.id.chatSettingsTxt, "field 'chatSettingsTxt'", TextView.class);
    target.chatSettingsHolder = Utils.findRequiredViewAsType(source, R.id.chatSettingsHolder, "field 'chatSettingsHolder'", RelativeLayout.class);
    target.languagetxt = Utils.findRequiredViewAsType(source, R.id.languagetxt, "field 'languagetxt'", TextView.class);
    target.currentLanguage = Utils.findRequiredViewAsType(source, R.id.currentLanguage, "field 'currentLanguage'", TextView.class);
    target.idNext = Utils.findRequiredViewAsType(source, R.id.idNext, "field 'idNext'", ImageView.class);
    target.languageHolder = Utils.findRequiredViewAsType(source, R.id.languageHolder, "field 'languageHolder'", RelativeLayout.class);
    target.logoutTxt = Utils.findRequiredViewAsType(source, R.id.logoutTxt, "field 'logoutTxt'", TextView.class);
    target.logoutHolder = Utils.findRequiredViewAsType(source, R.id.logoutHolder, "field 'logoutHolder'", RelativeLayout.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyProfileActivity target = this.target;
    // A second unbind call fails loudly instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references lets the view tree be freed while the activity object lives on.
    // After this every bound field reads null, so the activity must not touch them.
    target.toolbar = null;
    target.profileImageAvatar = null;
    target.userNameLabel = null;
    target.msisdnLabel = null;
    target.photoAndNameHolder = null;
    target.chatSettingsTxt = null;
    target.chatSettingsHolder = null;
    target.languagetxt = null;
    target.currentLanguage = null;
    target.idNext = null;
    target.languageHolder = null;
    target.logoutTxt = null;
    target.logoutHolder = null;
    target.constraintLayout = null;
  }
}
