/*
 * Connects each view field of GroupDetailsActivity to its view in the layout and later releases
 * them. The constructor that takes only the activity uses the window's decor view as the search
 * root and delegates to the two-argument constructor. That constructor looks up every required
 * view by id and casts it to the field's type. unbind clears the stored activity first and then
 * nulls the same fields, so a view added to one side must also be added to the other. Binding has
 * to happen after the layout is set so the lookups can find the views.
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

import com.github.clans.fab.FloatingActionButton;
import com.calvivia.messenger.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards, which is how a second unbind is
   * detected.
   */
  private GroupDetailsActivity target;

  @UiThread
  public GroupDetailsActivity_ViewBinding(GroupDetailsActivity target) {
    // Searching from the decor view covers the whole window, so ids anywhere in the activity's
    // layout are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupDetailsActivity_ViewBinding(GroupDetailsActivity target, View source) {
    // The activity is remembered first so unbind can later clear the same object's fields.
    this.target = target;

    // Each lookup throws if the id is missing or the view has a different type; the quoted field
    // description is used in that error message to name the field.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.groupImage = Utils.findRequiredViewAsType(source, R.id.group_image, "field 'groupImage'", CircleImageView.class);
    target.groupNameLabel = Utils.findRequiredViewAsType(source, R.id.groupNameLabel, "field 'groupNameLabel'", TextView.class);
    target.statusLabel = Utils.findRequiredViewAsType(source, R.id.statusLabel, "field 'statusLabel'", TextView.class);
    target.photoAndNameHolder = Utils.findRequiredViewAsType(source, R.id.photoAndNameHolder, "field 'photoAndNameHolder'", ConstraintLayout.class);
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
    target.membersCountTxt = Utils.findRequiredViewAsType(source, R.id.membersCountTxt, "field 'membersCountTxt'", TextView.class);
    target.memberList = Utils.findRequiredViewAsType(source, R.id.memberList, "field 'memberList'", LinearLayout.class);
    target.membersViewHolder = Utils.findRequiredViewAsType(source, R.id.membersViewHolder, "field 'membersViewHolder'", RelativeLayout.class);
    target.leaveIcon = Utils.findRequiredViewAsType(source, R.id.leaveIcon, "field 'leaveIcon'", ImageView.class);
    target.leaveTxt = Utils.findRequiredViewAsType(source, R.id.leaveTxt, "field 'leaveTxt'", TextView.class);
    target.leaveGroupHolder = Utils.findRequiredViewAsType(source, R.id.leaveGroupHolder, "field 'leaveGroupHolder'", RelativeLayout.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.writeMessage = Utils.findRequiredViewAsType(source, R.id.writeMessage, "field 'writeMessage'", FloatingActionButton.class);
    target.editGroup = Utils.findRequiredViewAsType(source, R.id.editGroup, "field 'editGroup'", FloatingActionButton.class);
    target.pauseGroupTxt = Utils.findRequiredViewAsType(source, R.id.pauseGroupTxt, "field 'pauseGroupTxt'", TextView.class);
    target.pauseGroupHolder = Utils.findRequiredViewAsType(source, R.id.pauseGroupHolder, "field 'pauseGroupHolder'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupDetailsActivity target = this.target;
    // A second unbind fails fast instead of silently nulling fields of nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before nulling the views so this binder no longer keeps the activity reachable.
    this.target = null;

    // Every view field set in the constructor is nulled here so the activity keeps no references
    // to views after unbinding.
    target.toolbar = null;
    target.groupImage = null;
    target.groupNameLabel = null;
    target.statusLabel = null;
    target.photoAndNameHolder = null;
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
    target.membersCountTxt = null;
    target.memberList = null;
    target.membersViewHolder = null;
    target.leaveIcon = null;
    target.leaveTxt = null;
    target.leaveGroupHolder = null;
    target.constraintLayout = null;
    target.writeMessage = null;
    target.editGroup = null;
    target.pauseGroupTxt = null;
    target.pauseGroupHolder = null;
  }
}
