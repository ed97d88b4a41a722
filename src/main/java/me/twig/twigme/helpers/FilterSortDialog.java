/*
 * Runs a non-cancelable two-tab dialog where the user edits filter and sort choices on the model
 * returned by deepClone, then hands that model to a listener when Apply is pressed. On the filter
 * tab, picking a section on the left shows either a checkbox element list or a range editor, which
 * is a two-thumb slider kept in step with a min box and a max box. Each selected element also
 * appears as a removable chip in a horizontal bar, and each chip carries its element model as its
 * tag. Removing a chip clears the matching element in the model. Feedback loops between slider,
 * boxes and model are held off by one-shot thumb guards and a skip-next-change flag on each box.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.adapters.FilterElementAdapter;
import me.twig.twigme.adapters.FilterSectionsListAdapter;
import me.twig.twigme.adapters.SortElementAdapter;
import me.twig.twigme.models.FilterElementsModel;
import me.twig.twigme.models.FilterModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SortModel;
import me.twig.twigme.util.Utils;

/**
 * Implements the element adapter's click listener so that checkbox toggles in the element list
 * come back here and add or remove chips.
 */
public class FilterSortDialog extends Dialog implements FilterElementAdapter.FilterElementClickListener {
    /**
     * Must be set through setCallback before Apply is pressed, because the Apply handler calls it
     * with no null check.
     */
    FilterSortDialogListener callback;
    public interface FilterSortDialogListener {
        /**
         * Receives the dialog's working model, meaning the deepClone result that every edit in the
         * dialog has been applied to.
         */
        void onApplyFilterPressed(SearchFilterSortModel updatedFilterModel);
    }
    public void setCallback(FilterSortDialogListener callback) {
        this.callback = callback;
    }

    // Activity
    Activity activity;

    // Model
    private SearchFilterSortModel searchFilterSortModel;

    // Filter Sort GUI elements
    private TabHost tabHost;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout laySelectedFilter;
    private View viewLine;
    private ListView lstSections;
    private ListView lstElements;
    private Button btnApplyFilter;
    private Button btnClearFilter;
    private TextView txtFilterTitle;
    private TextView txtSortTitle;
    LinearLayout rangeElement;
    private TextView txtMin;
    private TextView txtMax;
    private TextView txtRangeLabel;
    private MultiSlider rangeSeekBar;
    private CustomFilterMinMaxBox edtTxtMin;
    private CustomFilterMinMaxBox edtTxtMax;
    private ListView lstSort;

    // Filter Sort extra control variables
    private int tabFilter = 0;
    /**
     * These indexes match the order in which initElements adds the tabs: filter is added first at
     * 0 and sort second at 1.
     */
    private int tabSort = 1;
    /**
     * Position in the filter section list of the section whose range editor is showing, or -1 when
     * a checkbox section is open or nothing is open. setRangeDataAndCreateTopBarView uses it as a
     * list index.
     */
    private int currRangeSectionIndex = -1;
    /**
     * One-shot guards, one per slider thumb. While a guard is false, the next value change
     * reported for that thumb is swallowed and the guard is turned on. This keeps set-up moves of
     * a thumb from being written into the boxes or the model.
     */
    private boolean rangeElementLeftThumbOnChangeListenerEnabled = false;
    private boolean rangeElementRightThumbOnChangeListenerEnabled = false;

    // Filter Elements Adapter
    private FilterElementAdapter filterElementAdapter;
    private FilterSectionsListAdapter filterSectionsListAdapter;
    private SortElementAdapter sortElementAdapter;

    // Range text watchers
    private TextWatcher edtTxtMinWatcher;
    /**
     * The watchers are kept in fields so processRangeElement can detach the previous pair before
     * attaching new ones. Without this, each range section that is opened would stack another
     * watcher on the same boxes.
     */
    private TextWatcher edtTxtMaxWatcher;

    /**
     * Back presses and outside touches do not cancel the dialog. The only dismiss call in this
     * class is in the Apply handler.
     */
    public FilterSortDialog(Activity activity, SearchFilterSortModel searchFilterSortModel) {
        super(activity, R.style.custom_information_dialog_theme);
        this.setCancelable(false);
        this.setOnCancelListener(null);
        this.activity = activity;
        // All edits go to the object returned by deepClone, not to the argument passed in. That
        // same object is what Apply passes to the callback.
        this.searchFilterSortModel = searchFilterSortModel.deepClone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which the framework requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.custom_filter_and_sort_dialog);
        // Must run after setContentView, because every findViewById in initElements looks up views
        // in the inflated layout.
        initElements();
    }

    private void initElements() {
        tabHost = (TabHost) findViewById(R.id.tabsFilterAndSort);

        // A TabHost that is found by id instead of supplied by a TabActivity needs setup() before
        // any tab is added.
        tabHost.setup();

        // Filter Tab
        TabHost.TabSpec spec1 = tabHost.newTabSpec("Filter_Tab");
        spec1.setContent(R.id.tab_filter);
        // Inflated against the tab widget for correct layout params, but not attached, because
        // addTab attaches the indicator itself.
        View tabIndicator1 = LayoutInflater.from(getContext()).inflate(R.layout.tab_filter_sort, tabHost.getTabWidget(), false);
        txtFilterTitle = tabIndicator1.findViewById(R.id.title);
        txtFilterTitle.setText("Filter"); //TODO translate
        ImageView icon1 = tabIndicator1.findViewById(R.id.icon);
        icon1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_filter_funnel));
        icon1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        spec1.setIndicator(tabIndicator1);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Sort_Tab");
        spec2.setContent(R.id.tab_sort);
        View tabIndicator2 = LayoutInflater.from(getContext()).inflate(R.layout.tab_filter_sort, tabHost.getTabWidget(), false);
        txtSortTitle = tabIndicator2.findViewById(R.id.title);
        txtSortTitle.setText("Sort"); //TODO translate
        ImageView icon2 = tabIndicator2.findViewById(R.id.icon);
        icon2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_sort));
        icon2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        spec2.setIndicator(tabIndicator2);
        tabHost.addTab(spec2);

        // On every tab switch, all indicators are reset to the primary colour and then the current
        // one is painted white. The active tab's title turns dark grey and the other title turns
        // white.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Utils.getAttributeColor(getContext(), R.attr.appColorPrimary));
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                if(tabHost.getCurrentTab() == tabFilter) {
                    txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                    txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
                } else {
                    txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                    txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
                }
            }
        });

        // set tab default parameters
        tabHost.setCurrentTab(tabFilter);
        tabHost.getTabWidget().getChildAt(tabFilter).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
        tabHost.getTabWidget().getChildAt(tabSort).setBackgroundColor(Utils.getAttributeColor(getContext(), R.attr.appColorPrimary));
        // Only the active title is recoloured; the other title keeps the colour from the tab
        // layout.
        if(tabHost.getCurrentTab() == tabFilter) {
            txtFilterTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
        } else {
            txtSortTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey_text));
        }

        // Filter tab
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        laySelectedFilter = findViewById(R.id.laySelectedFilter);
        viewLine = findViewById(R.id.viewLine);
        lstSections = findViewById(R.id.lstSections);
        lstElements = findViewById(R.id.lstElements);
        rangeElement = findViewById(R.id.rangeElement);
        txtRangeLabel = findViewById(R.id.txtRangeLabel);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        txtMin = findViewById(R.id.txtMin);
        txtMax = findViewById(R.id.txtMax);
        edtTxtMin = findViewById(R.id.edtTxtMin);
        edtTxtMax = findViewById(R.id.edtTxtMax);
        btnApplyFilter = findViewById(R.id.btnApplyFilter);
        btnClearFilter = findViewById(R.id.btnClearFilter);

        // Sort tab
        lstSort = findViewById(R.id.lstSort);

        // With a null model neither initFilter nor initSort runs, so both tabs stay empty.
        if(searchFilterSortModel != null) {
            // Filter
            initFilter();
            // Sort
            initSort();
        }

        btnClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               clearAllFilter();
            }
        });

        btnApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the dialog's working model to the callback, then closes the dialog.
                callback.onApplyFilterPressed(searchFilterSortModel);
                dismiss();
            }
        });
    }

    /**
     * Shows or hides the chip bar, its scroll container and the divider line together, so they
     * never get out of step.
     */
    private void setVisibilitySelectedFilter(boolean visibility) {
        if(visibility) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            laySelectedFilter.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            horizontalScrollView.setVisibility(View.GONE);
            laySelectedFilter.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    /**
     * Clear acts only on the visible tab. On the filter tab it removes every chip, resets the
     * select flags of every section and element, and empties stored range values. It also unhooks
     * the element list and hides the range editor, so the user has to pick a section again. On the
     * sort tab it deselects every sort option.
     */
    private void clearAllFilter() {
        if(tabHost.getCurrentTab() == tabFilter) {
            // filter tab
            laySelectedFilter.removeAllViews();
            setVisibilitySelectedFilter(false);
            // When the filter model is null the loop never runs, and only the chips are cleared.
            for(int i = 0; searchFilterSortModel.getFilterModel() != null && i < searchFilterSortModel.getFilterModel().size(); i++) {
                FilterModel currFilterModel = searchFilterSortModel.getFilterModel().get(i);
                currFilterModel.setSelect(false);
                currFilterModel.setHasInnerSelected(false);
                for(int j = 0; j < currFilterModel.getFilterElements().size(); j++) {
                    FilterElementsModel currFilterElementModel = currFilterModel.getFilterElements().get(j);
                    currFilterElementModel.setSelect(false);
                    // Range values go back to empty strings. That is the same state
                    // setRangeDataAndCreateTopBarView stores when a range spans its full bounds,
                    // and it makes processRangeElement fall back to defaults.
                    if(currFilterElementModel.getType().equalsIgnoreCase("Range")) {
                        currFilterElementModel.setCurrMinVal("");
                        currFilterElementModel.setCurrMaxVal("");
                    }
                    currFilterModel.getFilterElements().set(j, currFilterElementModel);
                }
                searchFilterSortModel.getFilterModel().set(i, currFilterModel);
                filterSectionsListAdapter.notifyDataSetChanged();
                lstElements.setAdapter(null);
                rangeElement.setVisibility(View.GONE);
            }
        } else {
            // sort tab
            for(int i = 0; i < searchFilterSortModel.getSortModel().size(); i++) {
                SortModel sortModel = searchFilterSortModel.getSortModel().get(i);
                sortModel.setSelect(false);
                searchFilterSortModel.getSortModel().set(i, sortModel);
                sortElementAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the filter tab indicator when there is no filter model. Otherwise it binds the section
     * list, wires section clicks, rebuilds chips for elements that start out selected, and opens
     * the first selected section.
     */
    private void initFilter() {
        if(searchFilterSortModel.getFilterModel() == null) {
            tabHost.getTabWidget().getChildAt(tabFilter).setVisibility(View.GONE);
        } else {
            tabHost.getTabWidget().getChildAt(tabFilter).setVisibility(View.VISIBLE);
            setVisibilitySelectedFilter(false);
            filterSectionsListAdapter = new FilterSectionsListAdapter(getContext(), searchFilterSortModel.getFilterModel());
            lstSections.setAdapter(filterSectionsListAdapter);
            // A section click marks that section as the single selected one. It then picks the
            // range editor or the checkbox list depending on whether any element in the section is
            // of type Range.
            lstSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FilterModel currFilterModel = (FilterModel) parent.getItemAtPosition(position);
                    currFilterModel.setSelect(true);
                    searchFilterSortModel.getFilterModel().set(position, currFilterModel);
                    setOtherRowsUnSelect(position);
                    filterSectionsListAdapter.notifyDataSetChanged();
                    // check if range type of element or checkbox type of element
                    if(rangeTypeElement(((FilterModel) parent.getItemAtPosition(position)).getFilterElements())) {
                        currRangeSectionIndex = position;
                        lstElements.setVisibility(View.GONE);
                        rangeElement.setVisibility(View.VISIBLE);
                        // Both guards are turned off so that the first value change reported for
                        // each thumb after this point is swallowed. That change comes from the
                        // slider set-up inside processRangeElement, not from the user.
                        rangeElementLeftThumbOnChangeListenerEnable(false);
                        rangeElementRightThumbOnChangeListenerEnable(false);
                        processRangeElement(((FilterModel) parent.getItemAtPosition(position)).getFilterElements());
                    } else {
                        currRangeSectionIndex = -1;
                        lstElements.setVisibility(View.VISIBLE);
                        rangeElement.setVisibility(View.GONE);
                        // A new adapter is built over the section's own element list on every
                        // click. It reports toggles back through onFilterElementClickListener.
                        filterElementAdapter = new FilterElementAdapter(getContext(), ((FilterModel)parent.getItemAtPosition(position)).getFilterElements());
                        filterElementAdapter.setCallback(FilterSortDialog.this);
                        lstElements.setAdapter(filterElementAdapter);
                    }
                }
            });
            // Chips are rebuilt from the whole model before the selected section is opened. That
            // way, range updates during opening remove and re-add their chip against an up-to-date
            // bar.
            checkAndAddSelectedFilter();
            setCurrentFilterElementIfAny();
        }
    }

    /**
     * Sets the left-thumb guard read by the slider listener.
     */
    private void rangeElementLeftThumbOnChangeListenerEnable(boolean enabled) {
        this.rangeElementLeftThumbOnChangeListenerEnabled = enabled;
    }

    /**
     * Sets the right-thumb guard read by the slider listener.
     */
    private void rangeElementRightThumbOnChangeListenerEnable(boolean enabled) {
        this.rangeElementRightThumbOnChangeListenerEnabled = enabled;
    }

    /**
     * Returns true as soon as one element's type equals Range, ignoring case. An empty list
     * returns false.
     */
    private boolean rangeTypeElement(ArrayList<FilterElementsModel> filterElements) {
        for(FilterElementsModel currfilterElementsModel : filterElements) {
            if(currfilterElementsModel.getType().equalsIgnoreCase("Range")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the range editor from the first element only. It checks the bounds, sets the labels,
     * rejects non-integer bounds, sets up the boxes as integer boxes, and sets the slider limits.
     * Then it restores the saved selection or applies defaults, replaces the text watchers and
     * installs the slider listener, in that order. An empty or null list leaves the editor
     * untouched.
     */
    private void processRangeElement(ArrayList<FilterElementsModel> filterElements) {
        if(filterElements != null && filterElements.size() > 0) {

            final FilterElementsModel currFilterElementModel = filterElements.get(0);
            // A value of -1 marks an unset bound. If either bound is unset, the method shows a
            // toast and returns early, leaving the range container in whatever visibility the
            // caller set.
            if(currFilterElementModel == null ||
                    currFilterElementModel.getMin() == -1 ||
                    currFilterElementModel.getMax() == -1) {
                Utils.showToast(getContext(), getContext().getString(R.string.filterInvalidPriceRange));
                return;
            }

            rangeSeekBar.setVisibility(View.VISIBLE);

            // The two boxes get different type codes: 0 for the min box and 1 for the max box.
            edtTxtMin.setType(0);
            edtTxtMax.setType(1);

            if(currFilterElementModel.getElementLabel() != null) {
                txtRangeLabel.setVisibility(View.VISIBLE);
                txtRangeLabel.setText(currFilterElementModel.getElementLabel());
            } else
                txtRangeLabel.setVisibility(View.GONE);

            if(currFilterElementModel.getMinLbl() != null) {
                txtMin.setVisibility(View.VISIBLE);
                txtMin.setText(currFilterElementModel.getMinLbl());
            } else
                txtMin.setVisibility(View.GONE);

            if(currFilterElementModel.getMaxLbl() != null) {
                txtMax.setVisibility(View.VISIBLE);
                txtMax.setText(currFilterElementModel.getMaxLbl());
            } else
                txtMax.setVisibility(View.GONE);

            // Both bounds must be whole numbers. For example, 0 and 500 pass, while 9.99 fails:
            // the whole range container is hidden and a toast is shown.
            if(!Utils.checkDoubleIsInteger(currFilterElementModel.getMin()) || !Utils.checkDoubleIsInteger(currFilterElementModel.getMax())) {
                rangeElement.setVisibility(View.GONE);
                Utils.showToast(getContext(), getContext().getString(R.string.decimalValuesNotSupportedInRangeElement));
                return;
            }

            // user input
            edtTxtMin.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtTxtMin.setDecimalType(false);
            edtTxtMin.setMinInt((int) currFilterElementModel.getMin());
            if(!edtTxtMin.isDecimalType() && Utils.checkDoubleIsInteger(currFilterElementModel.getMax())) {
                edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER);
                edtTxtMax.setDecimalType(false);
                edtTxtMax.setMaxInt((int) currFilterElementModel.getMax());
            } else {
                edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                edtTxtMax.setDecimalType(true);
                edtTxtMax.setMaxDbl(currFilterElementModel.getMax());
            }

            // for seek bar
            double minDefaultValue = currFilterElementModel.getMin();
            double maxDefaultValue = currFilterElementModel.getMax();

            // init range seek bar
            rangeSeekBar.setMax((int)maxDefaultValue);
            rangeSeekBar.setMin((int)minDefaultValue);

            // if user already select a filter of type range. It should consume CurrMinVal and CurrMaxVal
            if(currFilterElementModel.getSelect()) {
                if(currFilterElementModel.getCurrMaxVal() != null && currFilterElementModel.getCurrMaxVal().length() > 0) {
                    rangeSeekBar.getThumb(1).setValue(Integer.parseInt(currFilterElementModel.getCurrMaxVal()));
                    edtTxtMax.setText(currFilterElementModel.getCurrMaxVal());
                }
                if(currFilterElementModel.getCurrMinVal() != null && currFilterElementModel.getCurrMinVal().length() > 0) {
                    rangeSeekBar.getThumb(0).setValue(Integer.parseInt(currFilterElementModel.getCurrMinVal()));
                    edtTxtMin.setText(currFilterElementModel.getCurrMinVal());
                }
            } else {
                // Set default value - first try to use defaultValueMin / defaultValueMax and if it's -1 use min / max
                setDefaultForRangeElement(currFilterElementModel);
            }

            // Detaches the watcher left by an earlier call before creating its replacement, so
            // each box has one active watcher.
            edtTxtMin.removeTextChangedListener(edtTxtMinWatcher);
            edtTxtMinWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Consumes the skip flag set by the slider listener or by
                    // setDefaultForRangeElement. This ignores exactly one programmatic text
                    // change, so that text does not loop back into the slider.
                    if (edtTxtMin.isDoNotPerformAfterTextChanged()) {
                        edtTxtMin.setDoNotPerformAfterTextChanged(false);
                        return;
                    }
                    try {
                        // Only typing into the focused min box moves the slider. Text set while
                        // the box has no focus is ignored.
                        if (getCurrentFocus() == edtTxtMin) {
                            // An empty box snaps the left thumb to the box's lower limit, and
                            // "250" moves it to 250. Non-numeric or too-large text throws
                            // NumberFormatException, which is caught below, so the slider and
                            // model are left unchanged.
                            if (charSequence.toString().length() > 0) {
                                rangeSeekBar.getThumb(0).setValue(Integer.parseInt(charSequence.toString()));
                            }
                            else {
                                rangeSeekBar.getThumb(0).setValue(edtTxtMin.getMinInt());
                            }
                            // Reads both values back from the thumbs rather than from the text,
                            // then stores the range and rebuilds its chip.
                            setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            edtTxtMin.addTextChangedListener(edtTxtMinWatcher);

            edtTxtMax.removeTextChangedListener(edtTxtMaxWatcher);
            edtTxtMaxWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Same one-shot skip as for the min box, consumed by the max watcher.
                    if (edtTxtMax.isDoNotPerformAfterTextChanged()) {
                        edtTxtMax.setDoNotPerformAfterTextChanged(false);
                        return;
                    }
                    try {
                        if (getCurrentFocus() == edtTxtMax) {
                            // An empty max box snaps the right thumb to the box's upper limit.
                            // Otherwise the typed number is parsed under the same catch as the min
                            // box.
                            if (charSequence.toString().length() > 0){
                                rangeSeekBar.getThumb(1).setValue(Integer.parseInt(charSequence.toString()));
                            }
                            else {
                                rangeSeekBar.getThumb(1).setValue(edtTxtMax.getMaxInt());
                            }
                            setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            edtTxtMax.addTextChangedListener(edtTxtMaxWatcher);

            // Once a thumb's guard has swallowed its first change, later moves are copied into the
            // matching box. The store-and-chip update then runs with both current thumb values.
            rangeSeekBar.setOnThumbValueChangeListener(new MultiSlider.SimpleChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    if(thumbIndex == 0 && !rangeElementLeftThumbOnChangeListenerEnabled) {
                        rangeElementLeftThumbOnChangeListenerEnable(true);
                        return;
                    }
                    if(thumbIndex == 1 && !rangeElementRightThumbOnChangeListenerEnabled) {
                        rangeElementRightThumbOnChangeListenerEnable(true);
                        return;
                    }

                    // The box being updated is set to skip its next onTextChanged, so the setText
                    // below does not feed the value back into the slider.
                    if (thumbIndex == 0) {
                        edtTxtMin.setDoNotPerformAfterTextChanged(true);
                        edtTxtMin.setText(String.valueOf(value));
                    } else {
                        edtTxtMax.setDoNotPerformAfterTextChanged(true);
                        edtTxtMax.setText(String.valueOf(value));
                    }

                    setRangeDataAndCreateTopBarView(rangeSeekBar.getThumb(0).getValue(), rangeSeekBar.getThumb(1).getValue());
                }
            });
        }
    }

    /**
     * Puts the boxes and thumbs back to their default state. Setting both skip flags and clearing
     * focus first keeps the setText calls below from moving the slider. A default of -1 means none
     * is set, and the box then shows its own limit instead.
     */
    private void setDefaultForRangeElement(final FilterElementsModel currFilterElementModel) {
        edtTxtMin.setDoNotPerformAfterTextChanged(true);
        edtTxtMax.setDoNotPerformAfterTextChanged(true);
        edtTxtMin.clearFocus();
        edtTxtMax.clearFocus();
        // These ints stay -1 unless an integer default is given, and they decide below which
        // thumbs are moved.
        int defaultMin = -1, defaultMax = -1;
        if(currFilterElementModel.getDefMin() == -1) {
            if(edtTxtMin.isDecimalType()) {
                defaultMin = -1;
                edtTxtMin.setText(Double.toString(edtTxtMin.getMinDbl()));
            } else {
                defaultMin = -1;
                edtTxtMin.setText(Integer.toString(edtTxtMin.getMinInt()));
            }
        } else {
            if(!edtTxtMin.isDecimalType()) {
                defaultMin = (int) currFilterElementModel.getDefMin();
                edtTxtMin.setText(Integer.toString(defaultMin));
            } else {
                defaultMin = -1;
                edtTxtMin.setText(Double.toString(currFilterElementModel.getDefMin()));
            }
        }

        if(currFilterElementModel.getDefMax() == -1) {
            if(edtTxtMax.isDecimalType()) {
                defaultMax = -1;
                edtTxtMax.setText(Double.toString(edtTxtMax.getMaxDbl()));
            } else {
                defaultMax = -1;
                edtTxtMax.setText(Integer.toString(edtTxtMax.getMaxInt()));
            }
        } else {
            if(!edtTxtMax.isDecimalType()) {
                defaultMax = (int) currFilterElementModel.getDefMax();
                edtTxtMax.setText(Integer.toString(defaultMax));
            } else {
                defaultMax = -1;
                edtTxtMax.setText(Double.toString(currFilterElementModel.getDefMax()));
            }
        }

        // With no defaults at all, the thumbs go to the full bounds. For example, with bounds 0 to
        // 1000 the thumbs are set to 0 and 1000.
        if((defaultMin == -1 && defaultMax == -1)) {
            if (currFilterElementModel.getMin() != -1) {
                rangeSeekBar.getThumb(0).setValue((int) currFilterElementModel.getMin());
            }
            if (currFilterElementModel.getMax() != -1) {
                rangeSeekBar.getThumb(1).setValue((int) currFilterElementModel.getMax());
            }
        }
        else{
            if (defaultMin != -1) {
                rangeSeekBar.getThumb(0).setValue(defaultMin);
            } else {
                rangeElementLeftThumbOnChangeListenerEnable(true);
            }
            if (defaultMax != -1) {
                rangeSeekBar.getThumb(1).setValue(defaultMax);
            } else {
                rangeElementRightThumbOnChangeListenerEnable(true);
            }
        }
    }

    /**
     * Stores the given range in the first element of the section at currRangeSectionIndex, which
     * must point at an open range section. The old chip is removed first, matched by the element's
     * current id. If the new values equal the bounds, for example 0 and 1000 on a 0 to 1000 range,
     * the range and the section are deselected and no chip is added. Otherwise values such as
     * "100" and "1000" are stored and a new chip is added.
     */
    private void setRangeDataAndCreateTopBarView(Number newMinVal, Number newMaxVal) {
        FilterModel currFilterModel = filterSectionsListAdapter.getItem(currRangeSectionIndex);
        FilterElementsModel currRangeFilterElementModel = currFilterModel.getFilterElements().get(0);
        removeFromSelectedFilterView(currRangeFilterElementModel);
        if(currRangeFilterElementModel.getMin() == newMinVal.doubleValue() && currRangeFilterElementModel.getMax() == newMaxVal.doubleValue()) {
            currRangeFilterElementModel.setCurrMinVal("");
            currRangeFilterElementModel.setCurrMaxVal("");
            currRangeFilterElementModel.setSelect(false);
            currFilterModel.setSelect(false);
        } else {
            currRangeFilterElementModel.setCurrMinVal(String.valueOf(newMinVal));
            currRangeFilterElementModel.setCurrMaxVal(String.valueOf(newMaxVal));
            currRangeFilterElementModel.setSelect(true);
            // Range chips are matched by this id. The old chip must therefore be removed before
            // the id changes, which the earlier removal call does.
            currRangeFilterElementModel.setElementId(System.currentTimeMillis()); // set id for every range element
            currFilterModel.setSelect(true);
            addInToSelectedFilterView(currRangeFilterElementModel);
        }
        currFilterModel.getFilterElements().set(0, currRangeFilterElementModel);
        searchFilterSortModel.getFilterModel().set(currRangeSectionIndex, currFilterModel);
    }

    /**
     * Clears the select flag on every section except the clicked one; element selections inside
     * those sections are left as they are.
     */
    private void setOtherRowsUnSelect(int selectedPosition) {
        for(int i = 0; i < filterSectionsListAdapter.getCount(); i++) {
            if(i != selectedPosition) {
                FilterModel currFilterModel = filterSectionsListAdapter.getItem(i);
                currFilterModel.setSelect(false);
                searchFilterSortModel.getFilterModel().set(i, currFilterModel);
            }
        }
    }

    /**
     * Hides the sort tab indicator when there is no sort model. Otherwise it binds the sort list
     * in single-select mode: a click clears every option, then marks the clicked one.
     */
    private void initSort() {
        if(searchFilterSortModel.getSortModel() == null) {
            tabHost.getTabWidget().getChildAt(tabSort).setVisibility(View.GONE);
        } else {
            tabHost.getTabWidget().getChildAt(tabSort).setVisibility(View.VISIBLE);
            sortElementAdapter = new SortElementAdapter(getContext(), searchFilterSortModel.getSortModel());
            lstSort.setAdapter(sortElementAdapter);

            lstSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SortModel sortModel = (SortModel) parent.getItemAtPosition(position);
                    for(int i = 0; i < searchFilterSortModel.getSortModel().size(); i++) {
                        searchFilterSortModel.getSortModel().get(i).setSelect(false);
                    }
                    sortModel.setSelect(true);
                    searchFilterSortModel.getSortModel().set(position, sortModel);
                    sortElementAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only the chip bar is changed here. A selected element gets a chip, unless checkDuplicate is
     * set and an equal chip already exists. A deselected element loses its first matching chip.
     */
    @Override
    public void onFilterElementClickListener(FilterElementsModel currFilterElementModel, boolean selected, boolean checkDuplicate) {
        if(selected) {
            if(checkDuplicate && checkAlreadyAdded(currFilterElementModel))
                return;
            addInToSelectedFilterView(currFilterElementModel);
        } else {
            removeFromSelectedFilterView(currFilterElementModel);
        }
    }

    /**
     * A duplicate is a non-Range chip whose value and label both match, ignoring case. Range chips
     * never count as duplicates.
     */
    private boolean checkAlreadyAdded(FilterElementsModel currFilterElementModel) {
        for(int i = 0; i < laySelectedFilter.getChildCount(); i++) {
            FilterElementsModel addedFilterElementsModel = (FilterElementsModel) laySelectedFilter.getChildAt(i).getTag();
            if(!addedFilterElementsModel.getType().equalsIgnoreCase("Range") && addedFilterElementsModel.getValue().equalsIgnoreCase(currFilterElementModel.getValue()) && addedFilterElementsModel.getElementLabel().equalsIgnoreCase(currFilterElementModel.getElementLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the bar from every element whose select flag is set, in model order. Because each
     * chip is inserted at index 0, the last selected element ends up leftmost.
     */
    private void checkAndAddSelectedFilter() {
        laySelectedFilter.removeAllViews();
        setVisibilitySelectedFilter(false);
        for(int i = 0; i < searchFilterSortModel.getFilterModel().size(); i++) {
            FilterModel currFilterModel = searchFilterSortModel.getFilterModel().get(i);
            for(int j = 0; j < currFilterModel.getFilterElements().size(); j++) {
                FilterElementsModel currFilterElementModel = currFilterModel.getFilterElements().get(j);
                if(currFilterElementModel.getSelect())
                    addInToSelectedFilterView(currFilterElementModel);
            }
        }
    }

    /**
     * Opens the first section whose select flag is set. Here the range check looks only at the
     * type of the section's first element. Unlike a section click, it leaves the thumb guards as
     * they are.
     */
    private void setCurrentFilterElementIfAny() {
        for(int i = 0; i < searchFilterSortModel.getFilterModel().size(); i++) {
            FilterModel currFilterModel = searchFilterSortModel.getFilterModel().get(i);
            if(currFilterModel.getSelect()) {
                if (currFilterModel.getFilterElements() != null && currFilterModel.getFilterElements().size() > 0 && currFilterModel.getFilterElements().get(0).getType().equalsIgnoreCase("Range")) {
                    currRangeSectionIndex = i;
                    lstElements.setVisibility(View.GONE);
                    rangeElement.setVisibility(View.VISIBLE);
                    processRangeElement(currFilterModel.getFilterElements());
                } else {
                    currRangeSectionIndex = -1;
                    lstElements.setVisibility(View.VISIBLE);
                    rangeElement.setVisibility(View.GONE);
                    filterElementAdapter = new FilterElementAdapter(getContext(), currFilterModel.getFilterElements());
                    filterElementAdapter.setCallback(this);
                    lstElements.setAdapter(filterElementAdapter);
                }
                break;
            }
        }
    }

    /**
     * Adds one chip for the element to the start of the bar, showing the bar if it was empty. The
     * chip's tag holds the element model, which the removal and duplicate checks read back.
     */
    private void addInToSelectedFilterView(FilterElementsModel currFilterElementModel) {
        if(laySelectedFilter.getChildCount() == 0) {
            setVisibilitySelectedFilter(true);
        }

        final CustomTextView textView = new CustomTextView(getContext());

        String elementLabel;
        // For Range elements the chip reads min label, current min, " - ", max label, current max.
        // For example, labels "$" with values "100" and "500" give "$100 - $500".
        if(currFilterElementModel.getType().equalsIgnoreCase("Range")) {
            elementLabel  = (currFilterElementModel.getMinLbl() != null)? currFilterElementModel.getMinLbl() : "";
            elementLabel = elementLabel.concat(currFilterElementModel.getCurrMinVal()).concat(" - ");
            elementLabel = elementLabel.concat((currFilterElementModel.getMaxLbl() != null)? currFilterElementModel.getMaxLbl() : "");
            elementLabel = elementLabel.concat(currFilterElementModel.getCurrMaxVal());
            textView.setText(elementLabel);
        } else {
            textView.setText(currFilterElementModel.getElementLabel());
        }

        textView.setTag(currFilterElementModel);
        textView.setBackgroundColor(Utils.getAttributeColor(getContext(), R.attr.appColorPrimary));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);

        // Converts dp to pixels with the screen density. At density 2.0 the 10 dp left margin
        // becomes 20 px and the 2 dp padding becomes 4 px.
        final double scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins((int) (10 * scale), 0, 0, 0);
        int padding = (int) (2 * scale);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
        // View elevation is only available from API 21, so older devices get a flat chip.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setElevation((int) (3 * scale));
        }
        textView.setLayoutParams(params);

        laySelectedFilter.addView(textView, 0);
        // Tapping the right-hand close icon removes this chip, clears its element in the model,
        // and hides the bar once it is empty. Taps on other areas are ignored.
        textView.setDrawableClickListener(new CustomTextView.DrawableClickListener() {
            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        laySelectedFilter.removeView(textView);
                        unSelectFilterElements((FilterElementsModel) textView.getTag());
                        if(laySelectedFilter.getChildCount() == 0) {
                            setVisibilitySelectedFilter(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Removes at most one chip, the first match. Range chips match on element id; other chips
     * match on value and label, ignoring case. The bar is hidden when its last chip goes.
     */
    private void removeFromSelectedFilterView(FilterElementsModel currFilterElementModel) {
        for(int i = 0; i < laySelectedFilter.getChildCount(); i++) {
            // Every child is a chip created by addInToSelectedFilterView, so each tag holds an
            // element model.
            FilterElementsModel addedFilterElementsModel = (FilterElementsModel) ((TextView) laySelectedFilter.getChildAt(i)).getTag();
            if(currFilterElementModel.getType().equalsIgnoreCase("Range")) {
                if (addedFilterElementsModel.getElementId() == currFilterElementModel.getElementId()) {
                    laySelectedFilter.removeView(laySelectedFilter.getChildAt(i));
                    if (laySelectedFilter.getChildCount() == 0) {
                        setVisibilitySelectedFilter(false);
                    }
                    break;
                }
            } else if (addedFilterElementsModel.getValue().equalsIgnoreCase(currFilterElementModel.getValue()) && addedFilterElementsModel.getElementLabel().equalsIgnoreCase(currFilterElementModel.getElementLabel())) {
                laySelectedFilter.removeView(laySelectedFilter.getChildAt(i));
                if (laySelectedFilter.getChildCount() == 0) {
                    setVisibilitySelectedFilter(false);
                }
                break;
            }
        }
    }

    /**
     * Clears the elements that match a removed chip, searching every section. The break only
     * leaves the inner loop, so a match in a later section is cleared too. A Range match also gets
     * its stored values emptied and both guards turned off. The range views are then reset to
     * defaults, and the thumb moves that causes are swallowed.
     */
    private void unSelectFilterElements(FilterElementsModel currFilterElementModel) {
        for(int i = 0; i < searchFilterSortModel.getFilterModel().size(); i++) {
            FilterModel currFilterModel = searchFilterSortModel.getFilterModel().get(i);
            for(int j = 0; j < currFilterModel.getFilterElements().size(); j++) {
                FilterElementsModel unSelectedFilterElementsModel = currFilterModel.getFilterElements().get(j);
                if(unSelectedFilterElementsModel.getType().equalsIgnoreCase("Range")) {
                    if (unSelectedFilterElementsModel.getElementId() == currFilterElementModel.getElementId()) {
                        unSelectedFilterElementsModel.setSelect(false);
                        unSelectedFilterElementsModel.setCurrMinVal("");
                        unSelectedFilterElementsModel.setCurrMaxVal("");
                        currFilterModel.getFilterElements().set(j, unSelectedFilterElementsModel);
                        rangeElementLeftThumbOnChangeListenerEnable(false);
                        rangeElementRightThumbOnChangeListenerEnable(false);
                        searchFilterSortModel.getFilterModel().set(i, currFilterModel);
                        filterSectionsListAdapter.notifyDataSetChanged();
                        // Acts on the shared range views, using the cleared element's bounds and
                        // defaults.
                        setDefaultForRangeElement(unSelectedFilterElementsModel);
                        break;
                    }
                } else if (unSelectedFilterElementsModel.getValue().equalsIgnoreCase(currFilterElementModel.getValue()) && unSelectedFilterElementsModel.getElementLabel().equalsIgnoreCase(currFilterElementModel.getElementLabel())) {
                    unSelectedFilterElementsModel.setSelect(false);
                    currFilterModel.getFilterElements().set(j, unSelectedFilterElementsModel);
                    searchFilterSortModel.getFilterModel().set(i, currFilterModel);
                    filterSectionsListAdapter.notifyDataSetChanged();
                    // The element adapter is null until a checkbox section has been opened once,
                    // so the refresh only runs when a list exists.
                    if(filterElementAdapter != null) {
                        filterElementAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }
}
