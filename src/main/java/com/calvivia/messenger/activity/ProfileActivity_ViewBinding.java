/*
 * Looks up each view of the profile screen by resource id, stores it in the matching field of a
 * ProfileActivity, and later clears those fields on unbind. One constructor takes only the
 * activity and searches its window's decor view. The other takes an explicit root view, so the
 * same lookups can run against any view hierarchy that holds this layout. Every lookup goes
 * through Utils.findRequiredViewAsType, which fails when an id is absent or its view has a
 * different type, so the layout and these fields must change together.
 */
package com.calvivia.messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvivia.messenger.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity_ViewBinding implements Unbinder {
  /**
   * Link back to the bound activity: non-null from construction until unbind, and null afterwards,
   * which is how a repeated unbind is detected.
   */
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Delegates with the decor view, the root of the whole window, so the activity's content must
    // already be set before this constructor runs or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // The quoted string only labels the field in the error raised when R.id.toolbar is missing or
    // is not a Toolbar; such a failure aborts construction, so the fields after it stay unbound.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.profileImageAvatar = Utils.findRequiredViewAsType(source, R.id.profile_image_avatar, "field 'profileImageAvatar'", CircleImageView.class);
    target.userNameLabel = Utils.findRequiredViewAsType(source, R.id.userNameLabel, "field 'userNameLabel'", TextView.class);
    target.msisdnLabel = Utils.findRequiredViewAsType(source, R.id.msisdnLabel, "field 'msisdnLabel'", TextView.class);
    target.photoAndNameHolder = Utils.findRequiredViewAsType(source, R.id.photoAndNameHolder, "field 'photoAndNameHolder'", ConstraintLayout.class);
    target.mobilePhoneIcon = Utils.findRequiredViewAsType(source, R.id.mobilePhoneIcon, "field 'mobilePhoneIcon'", ImageView.class);
    target.msisdnTxt = Utils.findRequiredViewAsType(source, R.id.msisdnTxt, "field 'msisdnTxt'", TextView.class);
    target.relativeLayout6 = Utils.findRequiredViewAsType(source, R.id.relativeLayout6, "field 'relativeLayout6'", RelativeLayout.class);
    target.msisdnHolder = Utils.findRequiredViewAsType(source, R.id.msisdnHolder, "field 'msisdnHolder'", RelativeLayout.class);
    target.sharedMediaIcon = Utils.findRequiredViewAsType(source, R.id.sharedMediaIcon, "field 'sharedMediaIcon'", ImageView.class);
    target.sharedMediaTxt = Utils.findRequiredViewAsType(source, R.id.sharedMediaTxt, "field 'sharedMediaTxt'", TextView.class);
    target.sharedMediaCount = Utils.findRequiredViewAsType(source, R.id.sharedMediaCount, "field 'sharedMediaCount'", TextView.class);
    target.sharedMediaHolder = Utils.findRequiredViewAsType(source, R.id.sharedMediaHolder, "field 'sharedMediaHolder'", RelativeLayout.class);
    target.muteNotificationTxt = Utils.findRequiredViewAsType(source, R.id.muteNotificationTxt, "field 'muteNotificationTxt'", TextView.class);
    target.muteNotificationCheckBox = Utils.findRequiredViewAsType(source, R.id.muteNotificationCheckBox, "field 'muteNotificationCheckBox'", CheckBox.class);
    target.muteNotificationHolder = Utils.findRequiredViewAsType(source, R.id.muteNotificationHolder, "field 'muteNotificationHolder'", RelativeLayout.class);
    target.deleteConversationTxt = Utils.findRequiredViewAsType(source, R.id.deleteConversationTxt, "field 'deleteConversationTxt'", TextView.class);
    target.deleteConversationHolder = Utils.findRequiredViewAsType(source, R.id.deleteConversationHolder, "field 'deleteConversationHolder'", RelativeLayout.class);
    target.clearHistoryTxt = Utils.findRequiredViewAsType(source, R.id.clearHistoryTxt, "field 'clearHistoryTxt'", TextView.class);
    target.clearHistoryHolder = Utils.findRequiredViewAsType(source, R.id.clearHistoryHolder, "field 'clearHistoryHolder'", RelativeLayout.class);
    target.commonGroupsTxt = Utils.findRequiredViewAsType(source, R.id.commonGroupsTxt, "field 'commonGroupsTxt'", TextView.class);
    target.commonGroupsCount = Utils.findRequiredViewAsType(source, R.id.commonGroupsCount, "field 'commonGroupsCount'", TextView.class);
    target.groupsList = Utils.findRequiredViewAsType(source, R.id.groupsList, "field 'groupsList'", LinearLayout.class);
    target.groupsViewHolder = Utils.findRequiredViewAsType(source, R.id.groupsViewHolder, "field 'groupsViewHolder'", RelativeLayout.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.blockIcon = Utils.findRequiredViewAsType(source, R.id.blockIcon, "field 'blockIcon'", ImageView.class);
    target.blockTxt = Utils.findRequiredViewAsType(source, R.id.blockTxt, "field 'blockTxt'", TextView.class);
    target.blockHolder = Utils.findRequiredViewAsType(source, R.id.blockHolder, "field 'blockHolder'", RelativeLayout.class);
    // The block and unblock rows are both bound whether or not either is visible, so all
    // thirty-one ids from toolbar to unblockHolder must exist in the layout.
    target.unblockIcon = Utils.findRequiredViewAsType(source, R.id.unblockIcon, "field 'unblockIcon'", ImageView.class);
    target.unblockTxt = Utils.findRequiredViewAsType(source, R.id.unblockTxt, "field 'unblockTxt'", TextView.class);
    target.unblockHolder = Utils.findRequiredViewAsType(source, R.id.unblockHolder, "field 'unblockHolder'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying to a local first lets this.target be cleared immediately while the remaining lines
    // still reach the activity's fields.
    ProfileActivity target = this.target;
    // A second call finds target already null and throws, so each binding must be unbound once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the bound views; any code that reads
    // these fields after unbind sees null and must check for it.
    target.toolbar = null;
    target.profileImageAvatar = null;
    target.userNameLabel = null;
    target.msisdnLabel = null;
    target.photoAndNameHolder = null;
    target.mobilePhoneIcon = null;
    target.msisdnTxt = null;
    target.relativeLayout6 = null;
    target.msisdnHolder = null;
    target.sharedMediaIcon = null;
    target.sharedMediaTxt = null;
    target.sharedMediaCount = null;
    target.sharedMediaHolder = null;
    target.muteNotificationTxt = null;
    target.muteNotificationCheckBox = null;
    target.muteNotificationHolder = null;
    target.deleteConversationTxt = null;
    target.deleteConversationHolder = null;
    target.clearHistoryTxt = null;
    target.clearHistoryHolder = null;
    target.commonGroupsTxt = null;
    target.commonGroupsCount = null;
    target.groupsList = null;
    target.groupsViewHolder = null;
    target.constraintLayout = null;
    target.blockIcon = null;
    target.blockTxt = null;
    target.blockHolder = null;
    target.unblockIcon = null;
    target.unblockTxt = null;
    target.unblockHolder = null;
  }
}
