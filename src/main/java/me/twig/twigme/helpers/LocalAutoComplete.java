/*
 * Extends AutoCompleteTextView so that a tap shows the whole suggestion list, and typing can be
 * blocked by making the field unfocusable. Picking the "show more" entry leaves the text
 * unchanged, and the dropdown stays open while dismissing is disabled. Each constructor calls
 * init, which chooses focusability and installs the dropdown arrow and the touch listener. Other
 * code uses this view to hold a suggestion model, a return string and flags that the view only
 * stores.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.models.SearchSuggestionModel;

/*
* this Class is the Extension of Android AutoCompleteTextView and it is made for these
* requirements:
1. show Clear Button
2. hide/disable keyboard
3. ignore the "show more" entry when an item is picked
4. text change or not text change support
* */

public class LocalAutoComplete extends AutoCompleteTextView {

    /**
     * Kept for the resource lookup in replaceText.
     */
    private Context context;

    private String returnObj = null;
    private boolean isAfterTextChangeEnable = true;
    private boolean hasDependency = false;
    private String dep_id;
    /**
     * Gates dismissDropDown. It starts true, and the back-key handler sets it back to true after
     * hiding the keyboard.
     */
    private boolean enableDismissDropDown = true;
    private boolean typingAllowed = true;
    /**
     * Becomes true on the first setTypingAllowed call. From then on, the business-workflow
     * constant no longer forces focus away from the field on tap.
     */
    private boolean typingAllowedSetFromServer = false;

    private SearchSuggestionModel searchSuggestionModel;
    boolean justCleared = false;
    private OnClearListener defaultClearListener = new OnClearListener() {
        @Override
        public void onClear() {
            // The default clear action only empties the text.
            setText("");
        }
    };
    private OnClearListener onClearListener = defaultClearListener;

    /**
     * Field initialisers run after the superclass constructor, so getContext() is already
     * available here.
     */
    public Drawable imgClearButton = ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_close);

    /**
     * Every constructor runs init(), which sets the arrow, the touch listener and the focus rule.
     */
    public LocalAutoComplete(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public boolean isTypingAllowed() {
        return typingAllowed;
    }

    public void setTypingAllowed(boolean typingAllowed) {
        // The flag is read again on every tap, but focusability is fixed when the view is
        // constructed.
        this.typingAllowed = typingAllowed;
        typingAllowedSetFromServer = true;
    }

    public boolean isEnableDismissDropDown() {
        return enableDismissDropDown;
    }

    public void setEnableDismissDropDown(boolean enableDismissDropDown) {
        this.enableDismissDropDown = enableDismissDropDown;
    }

    @Override
    public void dismissDropDown() {
        // When disabled, a request to close the popup from any caller is ignored, so the list
        // stays visible.
        if(enableDismissDropDown) {
            super.dismissDropDown();
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        // If the picked entry's text equals the spinnerShowMore string, the field keeps its
        // current text; any other entry is written as usual.
        if(!text.equals(context.getResources().getString(R.string.spinnerShowMore)))
            super.replaceText(text);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // This applies only while the popup is showing. If hiding the keyboard succeeds, the back
        // press is consumed and dismissing is re-enabled, so the popup survives this press and the
        // next back press reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (isPopupShowing()) {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = findFocus();
                if (imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                    enableDismissDropDown = true;
                    return true;
                }
            }

        return super.onKeyPreIme(keyCode, event);
    }

    public LocalAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public LocalAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        // The height is reset after every filter pass, so the popup shrinks or grows to fit the
        // new result count.
        setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run for any text length, including the empty string that
        // manualFilterPerformShowAll filters on.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void manualFilterPerformShowAll() {
        if (getAdapter() != null) {
            // Filtering on empty text with key code 0 refreshes the list from the adapter. Focus
            // is requested even when there is no adapter.
            performFiltering("", 0);
        }

        requestFocus();
    }

    void init() {

        // At construction typingAllowedSetFromServer is still false and typingAllowed is true. So
        // the field is unfocusable when the business-workflow constant is set, and focusable
        // otherwise.
        if(Constants.IS_WORKFLOW_TYPE_BUSINESS && !typingAllowedSetFromServer){
            setFocusable(false);
        }
        else{
            setFocusable(isTypingAllowed());
        }

        //create Drawable for dropdown
        Drawable img =  ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_arrow_drop_down);

        // The arrow goes in the right-hand slot, which is index 2 of getCompoundDrawables in the
        // listener below.
        setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final LocalAutoComplete autoComplete = LocalAutoComplete.this;

                // On finger lift the list is refreshed and shown. When typing is not allowed,
                // focus moves to the parent LinearLayout instead of staying on this field.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                        //refresh the list of suggestion as dropdown values
                        manualFilterPerformShowAll();
                        //show drop down
                        autoComplete.showDropDown();

                        //after showing dropdown request focus on layout which contains this view
                        if ((!isTypingAllowed() || (Constants.IS_WORKFLOW_TYPE_BUSINESS && !typingAllowedSetFromServer))
                                && autoComplete.getParent() instanceof LinearLayout) {

                            ((LinearLayout) autoComplete.getParent()).setFocusableInTouchMode(true);
                            ((LinearLayout) autoComplete.getParent()).requestFocus();
                        }
                }

                // Every path returns false, so the view's own touch handling still runs after this
                // listener.
                if (autoComplete.getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                return false;
            }
        });
    }

    public void setImgClearButton(Drawable imgClearButton) {
        this.imgClearButton = imgClearButton;
    }

    public void setOnClearListener(OnClearListener clearListener) {
        this.onClearListener = clearListener;
    }

    public void hideClearButton() {
        // This clears every compound drawable, including the dropdown arrow set in init.
        setCompoundDrawables(null, null, null, null);
    }

    public void showClearButton() {
        // The clear image takes the right-hand slot, replacing the dropdown arrow.
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
    }

    public interface OnClearListener {
        /**
         * Called when the clear button is clicked.
         */
        void onClear();
    }

    public SearchSuggestionModel getSearchSuggestionModel() {
        return searchSuggestionModel;
    }

    public void setSearchSuggestionModel(SearchSuggestionModel searchSuggestionModel) {
        this.searchSuggestionModel = searchSuggestionModel;
    }

    public String getReturnObject() {
        return returnObj;
    }

    public void setReturnObject(String returnObject) {
        this.returnObj = returnObject;
    }

    public void setAfterTextChange(boolean isAfterTextChangeEnable) {
        this.isAfterTextChangeEnable = isAfterTextChangeEnable;
    }

    public boolean getAfterTextChange(){
        return isAfterTextChangeEnable;
    }

    public boolean isHasDependency() {
        return hasDependency;
    }

    public void setHasDependency(boolean hasDependency) {
        this.hasDependency = hasDependency;
    }

}
