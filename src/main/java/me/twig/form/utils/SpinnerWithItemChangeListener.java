/*
 * A Spinner that tells its listener about programmatic selections even when the requested position
 * is already selected, a case the stock Spinner does not report. The listener is kept in its own
 * field and not passed to super, so it is called from the two setSelection overrides.
 */
package me.twig.form.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerWithItemChangeListener extends Spinner {
  OnItemSelectedListener listener;

  public SpinnerWithItemChangeListener(Context context) {
    super(context);
  }

  public SpinnerWithItemChangeListener(Context context, int mode) {
    super(context, mode);
  }

  public SpinnerWithItemChangeListener(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SpinnerWithItemChangeListener(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public SpinnerWithItemChangeListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void setSelection(int position) {
    super.setSelection(position);

    // The comparison runs after super, so the listener fires only if the requested position is the
    // one now selected. For example, with item 2 selected, setSelection(2) still calls the
    // listener with position 2.
    if (position == getSelectedItemPosition()) {
      if (listener != null)
        listener.onItemSelected(null, null, position, 0);
    }
  }

  @Override
  public void setSelection(int position, boolean animate) {
    // Checked after super, so this fires after any selection that lands.
    super.setSelection(position, animate);
    if (position == getSelectedItemPosition()) {
      {
        if (listener != null)
          listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
      }
    }
  }

  @Override
  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    this.listener = listener;
  }
}
