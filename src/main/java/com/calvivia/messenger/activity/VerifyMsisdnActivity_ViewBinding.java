/*
 * Copies the views of the number-entry screen's layout into fields of VerifyMsisdnActivity, and
 * later clears them. One constructor looks up every view under a root view. The other uses the
 * activity's window decor view as that root, so the activity's layout must already be set when it
 * runs. Each lookup is required, so a missing id or a view of another type stops construction with
 * an exception. unbind() nulls the same fields and marks the binding as spent; it may run only
 * once.
 */
package com.calvivia.messenger.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvivia.messenger.R;

public class VerifyMsisdnActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind(); null means the bindings are already cleared.
   */
  private VerifyMsisdnActivity target;

  @UiThread
  public VerifyMsisdnActivity_ViewBinding(VerifyMsisdnActivity target) {
    // The decor view is the top of the window's view tree, so searching under it finds every id
    // that setContentView placed in the activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VerifyMsisdnActivity_ViewBinding(VerifyMsisdnActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not of the given class; the
    // quoted field name appears in that error message.
    target.imageView3 = Utils.findRequiredViewAsType(source, R.id.imageView3, "field 'imageView3'", ImageView.class);
    target.countryName = Utils.findRequiredViewAsType(source, R.id.countryName, "field 'countryName'", TextView.class);
    target.countryNameHolder = Utils.findRequiredViewAsType(source, R.id.countryNameHolder, "field 'countryNameHolder'", RelativeLayout.class);
    target.msisdnView = Utils.findRequiredViewAsType(source, R.id.msisdnView, "field 'msisdnView'", EditText.class);
    target.msisdnHolder = Utils.findRequiredViewAsType(source, R.id.msisdnHolder, "field 'msisdnHolder'", RelativeLayout.class);
    target.agreeTermsAndPermissions = Utils.findRequiredViewAsType(source, R.id.agreeTermsAndPermissions, "field 'agreeTermsAndPermissions'", TextView.class);
    target.termsAndconditionsBtnHolder = Utils.findRequiredViewAsType(source, R.id.termsAndconditionsBtnHolder, "field 'termsAndconditionsBtnHolder'", RelativeLayout.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.textView3 = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'textView3'", TextView.class);
    target.msisdnAndCountryHolder = Utils.findRequiredViewAsType(source, R.id.msisdnAndCountryHolder, "field 'msisdnAndCountryHolder'", ConstraintLayout.class);
    target.scroll = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scroll'", ScrollView.class);
    target.agreeBtn = Utils.findRequiredViewAsType(source, R.id.agreeBtn, "field 'agreeBtn'", Button.class);
    target.termsAndConditionsViewHolder = Utils.findRequiredViewAsType(source, R.id.termsAndConditionsViewHolder, "field 'termsAndConditionsViewHolder'", ConstraintLayout.class);
    target.checkAgree = Utils.findRequiredViewAsType(source, R.id.checkAgree, "field 'checkAgree'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VerifyMsisdnActivity target = this.target;
    // A second unbind() fails here, so a repeated teardown shows up as an error instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so the binding no longer keeps the
    // activity reachable.
    this.target = null;

    // Nulls exactly the fields the constructor assigned, so the activity holds no views after
    // teardown.
    target.imageView3 = null;
    target.countryName = null;
    target.countryNameHolder = null;
    target.msisdnView = null;
    target.msisdnHolder = null;
    target.agreeTermsAndPermissions = null;
    target.termsAndconditionsBtnHolder = null;
    target.button = null;
    target.textView3 = null;
    target.msisdnAndCountryHolder = null;
    target.scroll = null;
    target.agreeBtn = null;
    target.termsAndConditionsViewHolder = null;
    target.checkAgree = null;
  }
}
