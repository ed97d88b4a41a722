/*
 * Connects HeaderView's annotated fields to the views in its layout and can later release them.
 * ButterKnife.bind(this) in HeaderView uses this class: the constructor resolves each id in the
 * source view and assigns the typed result to the target. unbind clears each of those fields and
 * may run only once per binding.
 */
package me.twig.collapsibleToolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.twig.twigme.R;

public class HeaderView_ViewBinding implements Unbinder {
  private HeaderView target;

  @UiThread
  public HeaderView_ViewBinding(HeaderView target) {
    // Uses the header itself as the view tree that is searched for its children.
    this(target, target);
  }

  @UiThread
  public HeaderView_ViewBinding(HeaderView target, View source) {
    this.target = target;

    // The lookup fails if the id is absent or the view has a different type, and the quoted field
    // name is used in that error message.
    target.title = Utils.findRequiredViewAsType(source, R.id.header_view_title, "field 'title'", TextView.class);
    target.subTitle = Utils.findRequiredViewAsType(source, R.id.header_view_sub_title, "field 'subTitle'", TextView.class);
    target.lin_header_title_subtitle = Utils.findRequiredViewAsType(source, R.id.lin_header_title_subtitle, "field 'lin_header_title_subtitle'", LinearLayout.class);
    target.relLayProgressPercentage = Utils.findRequiredViewAsType(source, R.id.relLayProgressPercentage, "field 'relLayProgressPercentage'", RelativeLayout.class);
    target.txtToolBarProgressPercentage = Utils.findRequiredViewAsType(source, R.id.txtToolBarProgressPercentage, "field 'txtToolBarProgressPercentage'", TextView.class);
    target.progressBarToolBarProgressPercentage = Utils.findRequiredViewAsType(source, R.id.progressBarToolBarProgressPercentage, "field 'progressBarToolBarProgressPercentage'", ProgressBar.class);
    target.lay_context = Utils.findRequiredViewAsType(source, R.id.lay_context, "field 'lay_context'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HeaderView target = this.target;
    // Clearing target first makes a second unbind call throw rather than run again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the header's references to its child views after unbinding.
    target.title = null;
    target.subTitle = null;
    target.lin_header_title_subtitle = null;
    target.relLayProgressPercentage = null;
    target.txtToolBarProgressPercentage = null;
    target.progressBarToolBarProgressPercentage = null;
    target.lay_context = null;
  }
}
