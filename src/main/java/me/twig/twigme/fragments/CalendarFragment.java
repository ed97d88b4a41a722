/*
 * Shows calendar events, parsed from card-list JSON, either as a month grid or as a 7-, 3- or
 * 1-day timeline. newInstance packs the arguments. onCreateView reads them through initVariables,
 * builds both views and starts an AsyncTask whose onPostExecute calls initializeCards; that method
 * fills the shared events list and eventCardModelHashMap, which the week view, the click handlers
 * and the month painting in initEvents all read. When the month grid moves to a month not yet
 * marked as fetched, the next_page URL is fetched with filter query parameters, and the response
 * is cached per month in eventsJson so that tapping a date can open a day view with that month's
 * JSON. In month view a search box and a filter/sort dialog post a delayed runnable that refetches
 * and hands the result to refreshCalendar.
 */
package me.twig.twigme.fragments;

import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.twig.calendar.CalendarListener;
import me.twig.calendar.CustomCalendarView;
import me.twig.calendar.DateTimeInterpreter;
import me.twig.calendar.MonthLoader;
import me.twig.calendar.WeekView;
import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CalendarDayViewModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {
    /**
     * View-type codes passed to newInstance and kept in viewType; getInterval maps them to day
     * counts: 0 to 30, 1 to 7, 2 to 3 and 3 to 1.
     */
    public static int MONTH_VIEW = 0;
    public static int WEEK_VIEW = 1;
    public static int THREE_DAY_VIEW = 2;
    public static int DAY_VIEW = 3;
    /**
     * Every event parsed so far, across all loaded months. initializeCards appends to it and skips
     * ids already present, the getEvents overloads filter it, and the week view reads it through
     * onMonthChanged.
     */
    final List<WeekViewEvent> events = new ArrayList<>();
    ProgressBar progress_spinner;
    /**
     * cardsJson holds the most recent response that was parsed, while cardsJsonMain keeps the JSON
     * from the arguments so that clearing the search text can restore the original events.
     */
    String cardsJson, cardsJsonMain;
    LinearLayout laySearchFilterSort, laySearch;
    CustomEditText txt_search;
    CalendarDayViewModel calendarDayViewModel;
    private View rootView;
    private WeekView mWeekView;
    /**
     * The date the views center on; initVariables, date selection, month changes and initEvents
     * overwrite it, and refreshCalendar, the search runnable and initializeCards read it.
     */
    private Date currentDate = Calendar.getInstance().getTime();
    /**
     * Set in yyyy-MM-dd HH:mm:ss form when an empty slot is long-pressed and exactly one day-view
     * action exists; read back through getCurrentLongPressDateTime.
     */
    private String currentLongPressDateTime = "";
    int viewType = MONTH_VIEW;
    CustomCalendarView mMonthView;
    boolean showOptionsMenu = true;
    /**
     * Taken from the next_page field of the argument JSON; while it is null, month changes in the
     * grid neither fetch nor repaint.
     */
    String nextMonthUrl = null;
    /**
     * Month response cache keyed by the date formatted as MM-yyyy; filled from the arguments, from
     * each successful month fetch and from refreshCalendar, and read when a date is tapped.
     */
    private HashMap<String, String> eventsJson = new HashMap<>();
    /**
     * Set true once a month's fetch succeeds. Years are keyed by year, and months by year * 100
     * plus the 1-based month.
     */
    private HashMap<Integer, Boolean> yearEventsFetched = new HashMap<>();
    private HashMap<Integer, Boolean> monthEventsFetched = new HashMap<>();
    /**
     * Links each added event to the card it was parsed from, so that tap and long-press handlers
     * can read the card's ct and lngCt request fields.
     */
    HashMap<WeekViewEvent, CardModel> eventCardModelHashMap = new HashMap<>();
    public String bgImgUrl = null;
    public String toolBarThemeData = null;
    public String toolbarbgimgurl = null;
    public String orgZviceID = null;

    /**
     * Request body for the search fetch: the search model's jsondata (or an empty object) plus a
     * searchQuery field. It is built before the runnable is posted, and the runnable reads it.
     */
    JSONObject jsonObject;
    SearchFilterSortModel searchFilterSortModel;
    private Button btnFilterAndSort;
    private TextView txtWeekViewMessage;
    /**
     * True after a search response has been shown; once the text is cleared it triggers a reparse
     * of cardsJsonMain and is reset.
     */
    boolean isSearchResult = false;
    private String auto_complete_url, auto_complete_method;
    private boolean isTyping = false;
    /**
     * Debounce delay in milliseconds between the last qualifying keystroke and the search request.
     */
    private final int TYPING_TIMEOUT = 1000;
    private final Handler timeoutHandler = new Handler();
    /**
     * Created in initializeSearchFilterSortElements only when a search model exists, and posted by
     * both the text watcher and the filter dialog.
     */
    private Runnable typingTimeout;

    public int getViewType() {
        return viewType;
    }

    /**
     * The currentDate string must use dd-MM-yyyy, because initVariables parses it with that
     * pattern; viewType should be one of the four codes above.
     */
    public static CalendarFragment newInstance(String cardsJsonString, int viewType, String currentDate, boolean showOptionsMenu, String bgImgUrl, String toolbarbgimgurl, String toolBarThemeData, String orgZviceID) {
        CalendarFragment calendarFragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJsonString);
        args.putInt("viewType", viewType);
        args.putString("currentDate", currentDate);
        args.putBoolean("showOptionsMenu", showOptionsMenu);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("toolBarThemeData", toolBarThemeData);
        args.putString("orgZviceID", orgZviceID);
        calendarFragment.setArguments(args);
        return calendarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending debounced search so that it does not run against this fragment's views
        // after they are torn down.
        timeoutHandler.removeCallbacks(typingTimeout);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the items already in the menu so that this fragment's own set is built from
        // scratch.
        menu.clear();

        Bundle bundle = getArguments();
        // Read from the arguments rather than from the field, because this callback does not
        // depend on initVariables having run.
        showOptionsMenu = bundle.getBoolean("showOptionsMenu");
        if (showOptionsMenu) {
            inflater.inflate(R.menu.menu_calendar, menu);
            inflater.inflate(R.menu.menu_main, menu);

            // menu_main is shared with other screens; its progress, map, me and search items are
            // hidden here, and the QR item follows a global constant.
            MenuItem item = menu.findItem(R.id.action_progress);
            item.setVisible(false);

            item = menu.findItem(R.id.action_map_view);
            item.setVisible(false);

            item = menu.findItem(R.id.action_me);
            item.setVisible(false);

            item = menu.findItem(R.id.action_search);
            item.setVisible(false);

            item = menu.findItem(R.id.action_scan_qr);
            item.setVisible(Constants.SHOW_QR_ON_MENU);

            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                ((MainActivity) getActivity()).setupNotificationOnTopBar(menu, orgZviceID);
            }

            // Actions from the argument JSON that are not flagged for the day view become plain
            // text menu items, each with its own click listener bound to that action.
            String cardsJson = bundle.getString("cardsJson");
            if (cardsJson != null) {
                ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
                if (apiResponseCardListSource != null) {
                    if (apiResponseCardListSource.data != null) {
                        if (apiResponseCardListSource.data.actions != null) {
                            for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++) {
                                InputWidgetDataSource inputWidgetDataSource = apiResponseCardListSource.data.actions.get(i);
                                MenuItem menuItem;
                                if (!inputWidgetDataSource.isShowInDayView()) {
                                    menuItem = menu.add(inputWidgetDataSource.title);
                                    menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(this.getContext(), this.getActivity(), apiResponseCardListSource.data.actions.get(i)));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Day-view actions are added whenever the view type is DAY_VIEW, even when showOptionsMenu
        // is false. With both true, the menu holds both groups of actions.
        if (viewType == DAY_VIEW) {
            String cardsJson = bundle.getString("cardsJson");
            if (cardsJson != null) {
                ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
                if (apiResponseCardListSource != null) {
                    if (apiResponseCardListSource.data != null) {
                        if (apiResponseCardListSource.data.actions != null) {
                            for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++) {
                                InputWidgetDataSource inputWidgetDataSource = apiResponseCardListSource.data.actions.get(i);

                                MenuItem menuItem;
                                if (inputWidgetDataSource.isShowInDayView()) {
                                    menuItem = menu.add(inputWidgetDataSource.title);
                                    menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(this.getContext(), this.getActivity(), apiResponseCardListSource.data.actions.get(i)));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If another fragment is showing in the R.id.fragment container, it is popped and the pop
        // is run synchronously, so that the view switch below acts on a calendar that is visible.
        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CalendarFragment)) {
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }
        // The switch only toggles the two views and sets the visible-day count; viewType keeps its
        // value from the arguments, so getInterval and the search layout do not change.
        switch (item.getItemId()) {
            case R.id.action_month_view:
                mMonthView.setVisibility(View.VISIBLE);
                mWeekView.setVisibility(View.GONE);
                break;
            case R.id.action_week_view:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.setNumberOfVisibleDays(7);

                // Every timeline switch jumps to today instead of keeping currentDate.
                mWeekView.goToToday();
                break;
            case R.id.action_three_day_view:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.setNumberOfVisibleDays(3);

                mWeekView.goToToday();
                break;
            case R.id.action_today:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.setNumberOfVisibleDays(1);

                mWeekView.goToToday();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        laySearchFilterSort = (LinearLayout) rootView.findViewById(R.id.laySearchFilterSort);
        laySearch = (LinearLayout) rootView.findViewById(R.id.laySearch);
        txt_search = (CustomEditText) rootView.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) rootView.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) rootView.findViewById(R.id.btnFilterAndSort);
        txtWeekViewMessage = (TextView) rootView.findViewById(R.id.txtWeekViewMessage);

        //Variables go here
        initVariables();

        // In day view, parsing and positioning happen in the task's onPostExecute. That callback
        // runs on the main thread after onCreateView returns, so the two views created just below
        // already exist when it needs them.
        if (this.viewType == DAY_VIEW) {
            // load events for init calendar
            AsyncTaskLoadInitializeEventsInCalendar asyncTaskLoadInitializeEventsInCalendar = new AsyncTaskLoadInitializeEventsInCalendar();
            asyncTaskLoadInitializeEventsInCalendar.execute("");

            //Create Views goes here
            initMonthViewCalendar(rootView);
            initWeekViewCalendar(rootView);
        } else {
            //Create Views goes here
            initMonthViewCalendar(rootView);
            initWeekViewCalendar(rootView);

            // Sets visibility and, for week or three-day view, the start date; false means no
            // month-change fetch is started from here.
            initCalendarView(false);

            // load events for init calendar
            AsyncTaskLoadEventsInCalendar asyncTaskLoadEventsInCalendar = new AsyncTaskLoadEventsInCalendar();
            // The date is sent as text and parsed back with the same pattern in onPostExecute,
            // where it decides which month the grid paints.
            String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
            asyncTaskLoadEventsInCalendar.execute("init_event", this.cardsJson, stringDate);
        }

        // The search and filter bar is hidden by default and shown only in month view.
        laySearchFilterSort.setVisibility(View.GONE);
        if (this.viewType == MONTH_VIEW) {
            laySearchFilterSort.setVisibility(View.VISIBLE);

            btnFilterAndSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FilterSortDialog dialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                    dialog.setCancelable(true);

                    WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
                    wlmp.dimAmount = 0.75f;
                    dialog.getWindow().setAttributes(wlmp);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
                        @Override
                        public void onApplyFilterPressed(SearchFilterSortModel filterSortModel) {
                            // Stores a clone of the dialog's model and rebuilds the request body
                            // from its search jsondata; the literal text null counts as no data.
                            // The current search text is then added as searchQuery.
                            searchFilterSortModel = filterSortModel.deepClone();
                            try {
                                if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                    jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                } else {
                                    jsonObject = new JSONObject();
                                }
                                jsonObject.put("searchQuery", txt_search.getText().toString());
                                // Runs the search after 100 ms instead of the typing delay, so
                                // that applying filters refetches almost at once.
                                timeoutHandler.postDelayed(typingTimeout, 100);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
            });

            // The model must be read from cardsJson before the search elements are wired, because
            // the second call exits to the hidden branch when the model is null.
            initSearchFilterSortVariables();
            initializeSearchFilterSortElements();
        }

        return rootView;
    }

    private void initMonthViewCalendar(View rootView) {
        mMonthView = (CustomCalendarView) rootView.findViewById(R.id.calendar_month_view);
        // Returns false so that the calendar still handles the touch after the host's floating
        // header is shown.
        mMonthView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });

        // Set first day of week to Monday
        mMonthView.setFirstDayOfWeek(Calendar.MONDAY);
        mMonthView.setShowOverflowDate(true);
        mMonthView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                // Tapping a date asks MainActivity to open a day view for it. The date is passed
                // as dd-MM-yyyy, which initVariables expects, with the cached JSON of its MM-yyyy
                // month; that JSON is null if the month was never loaded.
                currentDate = date;

                // load day view
                String givenDateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
                String stringDate = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(date);
                String cardsJson = eventsJson.get(stringDate);
                ((MainActivity) getActivity()).changeCalendarView(cardsJson, DAY_VIEW, givenDateString, bgImgUrl, toolbarbgimgurl, toolBarThemeData, orgZviceID);
            }

            @Override
            public void onDateLongClicked(Date date) {
            }

            @Override
            public void onMonthChanged(final Date date) {
                // Calendar.MONTH is 0-based, so one is added for the 1-based filter value and for
                // monthKey; month index 0 gives filter month 1.
                currentDate = date;
                final Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                final int month = cal.get(Calendar.MONTH) + 1;
                final int year = cal.get(Calendar.YEAR);
                // Year Y and month M give Y * 100 + M, and because M is at most 12 the keys of
                // different months never collide.
                final int monthKey = year * 100 + month;
                // Without a next-page URL nothing happens here, not even a repaint from cached
                // events.
                if (nextMonthUrl != null) {
                    boolean isFetchMonthRequired = false;
                    // A fetch is skipped only when both this year and this month of this year are
                    // already marked true.
                    if (!yearEventsFetched.containsKey(year) || !monthEventsFetched.containsKey(monthKey)) {
                        isFetchMonthRequired = true;
                    } else if (yearEventsFetched.containsKey(year)) {
                        Boolean isYearFetched = yearEventsFetched.get(year);
                        if (!isYearFetched.booleanValue()) {
                            isFetchMonthRequired = true;
                        }
                    }

                    if (monthEventsFetched.containsKey(monthKey)) {
                        Boolean isMonthFetched = monthEventsFetched.get(monthKey);
                        if (!isMonthFetched.booleanValue()) {
                            isFetchMonthRequired = true;
                        }
                    } else {
                        isFetchMonthRequired = true;
                    }

                    if (isFetchMonthRequired) {
                        try {
                            JSONObject filterJsonObject = new JSONObject();
                            filterJsonObject.put("year", year);
                            filterJsonObject.put("month", month);
                            // Interval 30 matches the day count getInterval returns for month
                            // view.
                            filterJsonObject.put("interval", 30);

                            String method = "GET";
                            String currentUrlVariable = nextMonthUrl;

                            // Chooses the separator by whether the URL already has query
                            // parameters: a URL without a query gets ?filter=, and one that
                            // already has a query gets &filter=. The JSON is URL-encoded as UTF-8.
                            Uri givenUri = Uri.parse(currentUrlVariable);
                            try {
                                if (givenUri.getQueryParameterNames().size() == 0) {
                                    currentUrlVariable = currentUrlVariable.concat("?filter=" + URLEncoder.encode(filterJsonObject.toString(), "UTF-8"));
                                } else {
                                    currentUrlVariable = currentUrlVariable.concat("&filter=" + URLEncoder.encode(filterJsonObject.toString(), "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ((MainActivity) getActivity()).setCurrentUrlParameters(currentUrlVariable, method, null, false);

                            if (getActivity() instanceof MainActivity) {
                                Uri uri = Uri.parse(currentUrlVariable);
                                JSONObject selectedJson = new JSONObject();
                                // Sends the host's current selection as JSON of the form
                                // {"selected": ...} in the users parameter.
                                selectedJson.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                                try {
                                    if (uri.getQueryParameterNames().size() == 0) {
                                        currentUrlVariable = currentUrlVariable.concat("?users=" + URLEncoder.encode(selectedJson.toString(), "UTF-8"));
                                    } else {
                                        currentUrlVariable = currentUrlVariable.concat("&users=" + URLEncoder.encode(selectedJson.toString(), "UTF-8"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Advanced filter and sort parameters are appended only when the
                                // user has chosen them in the filter dialog or they came with the
                                // model.
                                if (searchFilterSortModel != null) {
                                    String advanceSelectedFilter = searchFilterSortModel.getAdvanceSelectedFilter();
                                    if (advanceSelectedFilter != null) {
                                        givenUri = Uri.parse(currentUrlVariable);
                                        try {
                                            if (givenUri.getQueryParameterNames().size() == 0) {
                                                currentUrlVariable = currentUrlVariable.concat("?fns_filter=" + URLEncoder.encode(advanceSelectedFilter, "UTF-8"));
                                            } else {
                                                currentUrlVariable = currentUrlVariable.concat("&fns_filter=" + URLEncoder.encode(advanceSelectedFilter, "UTF-8"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    String selectedSort = searchFilterSortModel.getSelectedSort();
                                    if (selectedSort != null) {
                                        givenUri = Uri.parse(currentUrlVariable);
                                        try {
                                            if (givenUri.getQueryParameterNames().size() == 0) {
                                                currentUrlVariable = currentUrlVariable.concat("?fns_sort=" + URLEncoder.encode(selectedSort, "UTF-8"));
                                            } else {
                                                currentUrlVariable = currentUrlVariable.concat("&fns_sort=" + URLEncoder.encode(selectedSort, "UTF-8"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // The request is a GET with no body to the fully built URL.
                            TwigmeAPI.fetch(getActivity(), currentUrlVariable, "GET", null, false, new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult result) {
                                    // Marking the year and month means a later return to this
                                    // month skips the network and repaints from the events already
                                    // parsed.
                                    yearEventsFetched.put(year, true);
                                    monthEventsFetched.put(monthKey, true);
                                    // cardsJson is replaced by this month's response, which the
                                    // search-setup code and later reparses then use.
                                    cardsJson = result.getResponseText();
                                    SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                                    String key = format.format(date);
                                    eventsJson.put(key, cardsJson);
                                    String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                                    AsyncTaskLoadEventsInCalendar asyncTaskLoadEventsInCalendar = new AsyncTaskLoadEventsInCalendar();
                                    // Repaints in the same way as the initial load: parses without
                                    // clearing, refreshes the week view, then paints the grid for
                                    // this month's date.
                                    asyncTaskLoadEventsInCalendar.execute("init_event", result.getResponseText(), stringDate);
                                }
                                @Override
                                public void failure(TwigmeAPI.CallResult result) {
                                    // Leaves both fetched flags unset, so the fetch is tried again
                                    // the next time this month is shown.
                                    Utils.showToast(getActivity(), "" + result.getFailureMessage());
                                    Log.e("TwigMe", "" + result.getFailureMessage());
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Already fetched, so the grid is repainted from the in-memory events for
                        // this month.
                        initEvents(date);
                    }
                }
            }
        });
    }

    private void initWeekViewCalendar(View rootView) {
        // get ids of different views
        mWeekView = (WeekView) rootView.findViewById(R.id.calendar_week_view);

        // Listeners and the formatter are attached only when the layout contains the week view.
        if (mWeekView != null) {
            // set event listener that are called by the WeekView
            mWeekView.setOnEventClickListener(this);
            mWeekView.setMonthChangeListener(this);
            mWeekView.setEventLongPressListener(this);
            mWeekView.setEmptyViewLongPressListener(this);

            // set date time interpreter that formats the date and time
            setupDateTimeInterpreter(false);
            // Starts with one visible day; initCalendarView or the menu sets the count for the
            // chosen view.
            mWeekView.setNumberOfVisibleDays(1);
        }
    }

    /**
     * callMonthChange is true only from refreshCalendar. Month view then goes through
     * onMonthChanged, which repaints from cache once the month is marked fetched.
     */
    private void initCalendarView(boolean callMonthChange) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        if (viewType == MONTH_VIEW) {
            mMonthView.setVisibility(View.VISIBLE);
            mWeekView.setVisibility(View.GONE);

            if (callMonthChange) {
                mMonthView.getCalendarListener().onMonthChanged(currentDate);
            }
        } else if (viewType == WEEK_VIEW) {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(7);

            mWeekView.goToDate(calendar);
        } else if (viewType == THREE_DAY_VIEW) {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(3);

            mWeekView.goToDate(calendar);
        } else if (viewType == DAY_VIEW) {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(1);

            mWeekView.goToDate(calendar);
            // scroll to the earliest event hour of the day, or 10 o'clock if there is none
            double scrollToHour = 24;
            // Only each event's start date is matched, so a multi-day event counts only on its
            // first day; the month passed is 0-based, as getEvents expects.
            List<WeekViewEvent> list = getEvents(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            Calendar clonedCal;
            for (WeekViewEvent weekViewEvent : list) {
                clonedCal = (Calendar) weekViewEvent.getStartTime().clone();
                // Keeps the smallest start hour, so events at 14:00 and 9:00 scroll the view to 9;
                // with no events the value stays 24 and the view scrolls to 10 instead.
                if (scrollToHour > clonedCal.get(Calendar.HOUR_OF_DAY)) {
                    scrollToHour = clonedCal.get(Calendar.HOUR_OF_DAY);
                }
            }
            if (scrollToHour < 24) {
                mWeekView.goToHour(scrollToHour);
            } else {
                mWeekView.goToHour(10);
            }
        }
    }

    /**
     * Paints month-grid markers for the month of date. Each matching event is walked one day at a
     * time from its start; after the first step the time is set to 00:00:30, so an event ending
     * exactly at midnight does not mark that final day. For an event running from the 30th of the
     * previous month to the 2nd, only days 1 and 2 are painted.
     */
    private void initEvents(Date date) {
        // Init events on the calendar view
        List<WeekViewEvent> list;

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(date);
        currentDate = date;
        int currMonth = currentCal.get(Calendar.MONTH);
        Calendar clonedCal;
        // Includes events that start in, end in or span the month, so events crossing a month
        // boundary are found from either month.
        list = getEvents(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH));
        for (WeekViewEvent weekViewEvent : list) {
            clonedCal = (Calendar) weekViewEvent.getStartTime().clone();
            Calendar endTime = weekViewEvent.getEndTime();

            // Walk day by day from the start to the end of the event
            // Only add those days within the current month
            ArrayList<Date> dates = new ArrayList<>();
            while (!clonedCal.after(endTime)) { // endTime is inclusive
                int month = clonedCal.get(Calendar.MONTH);
                if (currMonth == month) {
                    dates.add(clonedCal.getTime()); // paints in-month recurrences
                    clonedCal.add(Calendar.DATE, 1);
                    clonedCal.set(Calendar.HOUR_OF_DAY, 0);
                    clonedCal.set(Calendar.MINUTE, 0);
                    clonedCal.set(Calendar.SECOND, 30);
                } else {
                    clonedCal.add(Calendar.DATE, 1);  // skips paints for out-month recurrences
                    clonedCal.set(Calendar.HOUR_OF_DAY, 0);
                    clonedCal.set(Calendar.MINUTE, 0);
                    clonedCal.set(Calendar.SECOND, 30);
                }
            }
            for (Date dat : dates) {
                // Adds one marker per in-month day carrying the event's title and display color.
                mMonthView.setEvent(dat, weekViewEvent.getTitle(), weekViewEvent.getDisplayColor());
            }
        }
    }

    private void initVariables() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                cardsJson = bundle.getString("cardsJson");
                cardsJsonMain = cardsJson;
                viewType = bundle.getInt("viewType");

                String currentDateString = bundle.getString("currentDate");
                // Without a date argument the view opens on the current moment.
                if (currentDateString != null) {
                    currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(currentDateString);
                } else {
                    currentDate = Calendar.getInstance().getTime();
                }

                showOptionsMenu = bundle.getBoolean("showOptionsMenu");
                // The argument JSON is cached under the month of currentDate, so tapping a date in
                // that month finds it without a fetch.
                if (cardsJson != null) {
                    SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                    String key = format.format(currentDate);
                    eventsJson.put(key, cardsJson);

                    // Fetch next month url
                    JSONObject mainJsonObject;
                    try {
                        mainJsonObject = new JSONObject(cardsJson);
                        // When next_page is absent, nextMonthUrl stays null and month navigation
                        // never fetches.
                        if (mainJsonObject.has("next_page")) {
                            String nextPageUrl = mainJsonObject.getString("next_page");
                            nextMonthUrl = nextPageUrl;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                bgImgUrl = bundle.getString("bgimgurl");
                toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
                toolBarThemeData = bundle.getString("toolBarThemeData");
                orgZviceID = bundle.getString("orgZviceID");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set up a date time interpreter for week view-
     * for short date format
     *
     * @param shortDate whether only the first letter of the weekday is shown
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDay(Calendar date) {
                // EEE gives the locale's abbreviated weekday, which is upper-cased, and shortDate
                // cuts it to the first letter.
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase();
            }

            @Override
            public String interpretDate(Calendar date) {
                // d/M prints day and month without zero padding, for example 5/3.
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("d/M", Locale.getDefault());
                return weekdayNameFormat.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Converts a 24-hour value to 12-hour text: 0 gives 12 AM, 12 gives 12 PM, 13
                // gives 1 PM and 9 gives 9 AM.
                if (hour == 0) {
                    return "12 AM";
                } else if (hour == 12) {
                    return "12 PM";
                } else {
                    return hour > 11 ? (hour - 12) + " PM" : (hour == 0 ? 12 : hour) + " AM";
                }
            }
        });
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // Finds the card through the event key and fetches its ct request. On success MainActivity
        // records that request and replaces its card list with the response.
        final CardModel cardModel = eventCardModelHashMap.get(event);
        TwigmeAPI.fetch(getActivity(), cardModel.getCtUrl(), cardModel.getCtMethod(), cardModel.getCtJsonData(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    ((MainActivity) getActivity()).setCurrentUrlParameters(cardModel.getCtUrl(), cardModel.getCtMethod(), cardModel.getCtJsonData(), true);
                    ((MainActivity) getActivity()).updateCards(result.getResponseText(), false, false, -1, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(getActivity(), "" + result.getFailureMessage());
                Log.e("TwigMe", "" + result.getFailureMessage());
            }
        });
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        // Long press uses the card's lngCt request and does nothing when its URL or method is
        // missing; a successful response is not used.
        CardModel cardModel = eventCardModelHashMap.get(event);
        if (cardModel.getLngCtUrl() == null || cardModel.getLngCtMethod() == null) {
            return;
        }
        TwigmeAPI.fetch(getActivity(), cardModel.getLngCtUrl(), cardModel.getLngCtMethod(), cardModel.getLngCtJsonData(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
            }
            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(getActivity(), "" + result.getFailureMessage());
                Log.e("TwigMe", "" + result.getFailureMessage());
            }
        });
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        // calendarDayViewModel is set only by initializeCards in day view, so other views ignore
        // empty-slot long presses.
        if (calendarDayViewModel == null)
            return;
        if (calendarDayViewModel.getActions() == null || calendarDayViewModel.getActions().length == 0)
            return;

        if (calendarDayViewModel.getActions().length == 1) {
            String stringDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime());
            // The pressed slot is recorded before the action runs and can be read through
            // getCurrentLongPressDateTime.
            currentLongPressDateTime = stringDate;
            InputWidgetDataSource inputWidgetDataSource = calendarDayViewModel.getActions()[0];
            if ((MainActivity) getContext() instanceof MainActivity) {
                new ActionsListener(getContext(), getActivity(), inputWidgetDataSource, null).performAction(null);
            }
        } else {
            // With several actions, the choice is left to a dialog built by MainActivity.
            if ((MainActivity) getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).generateCustomDialog(calendarDayViewModel.getActions());
            }
        }
    }

    /**
     * Called by the week view when it needs a month's events; the year and month are passed
     * unchanged to getEvents, which compares them with Calendar.MONTH.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChanged(int newYear, int newMonth) {
        // Populate the week view with the events of the month.
        return getEvents(newYear, newMonth);
    }

    /**
     * Parses card-list JSON into events. With clearCurrentList true, events that start in, end in
     * or span the month of currentDate are removed first, so a reload of that month replaces them
     * while other months are kept.
     */
    private void initializeCards(final String cardsJson, boolean clearCurrentList) {
        if (clearCurrentList) {
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(currentDate);
            List<WeekViewEvent> weekViewEventList = getEvents(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH));
            for (WeekViewEvent weekViewEvent : weekViewEventList) {
                events.remove(weekViewEvent);
            }
        }

        try {
            // Each element becomes a CardModel that carries its display fields and its ct request
            // fields; the element's content holds the event JSON.
            ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            if (apiResponseCardListSource != null) {
                if (apiResponseCardListSource.data != null) {
                    if (apiResponseCardListSource.data.elements != null) {
                        for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                            CardModel cardModel = new CardModel(apiResponseCardListSource.data.elements.get(i).getTagId(), apiResponseCardListSource.data.elements.get(i).getCardType(), apiResponseCardListSource.data.elements.get(i).getTitle(), apiResponseCardListSource.data.elements.get(i).getTitleIcon(),
                                    apiResponseCardListSource.data.elements.get(i).getSubTitle(), apiResponseCardListSource.data.elements.get(i).getShowContent(), apiResponseCardListSource.data.elements.get(i).getContent(), apiResponseCardListSource.data.elements.get(i).getYouTubeUrl(), apiResponseCardListSource.data.elements.get(i).getYouTubeThumbnailUrl(),
                                    apiResponseCardListSource.data.elements.get(i).getVideoUrl(), apiResponseCardListSource.data.elements.get(i).getImageThumbsUrls(), apiResponseCardListSource.data.elements.get(i).getImageUrls(), apiResponseCardListSource.data.elements.get(i).getUrl(), apiResponseCardListSource.data.elements.get(i).getMethod(), apiResponseCardListSource.data.elements.get(i).getCardsJsonUrl(), apiResponseCardListSource.data.elements.get(i).getShowHeader(),
                                    apiResponseCardListSource.data.elements.get(i).getBackgroundImageUrl(), apiResponseCardListSource.data.elements.get(i).getLatLong(), apiResponseCardListSource.data.elements.get(i).getAddress(), apiResponseCardListSource.data.elements.get(i).getImageCaptions());
                            cardModel.setInputWidgetDataSources(apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources());
                            cardModel.setImageActions(apiResponseCardListSource.data.elements.get(i).getImageActions());

                            cardModel.setShifted(apiResponseCardListSource.data.elements.get(i).isShifted());
                            cardModel.setValidity(apiResponseCardListSource.data.elements.get(i).getValidity());
                            cardModel.setFullWidthCard(apiResponseCardListSource.data.elements.get(i).isFullWidthCard());
                            cardModel.setCardIcon(apiResponseCardListSource.data.elements.get(i).getCardIcon());
                            cardModel.setCardColor(apiResponseCardListSource.data.elements.get(i).getCardColor());

                            cardModel.setCtUrl(apiResponseCardListSource.data.elements.get(i).getCtUrl());
                            cardModel.setCtMethod(apiResponseCardListSource.data.elements.get(i).getCtMethod());
                            cardModel.setCtJsonData(apiResponseCardListSource.data.elements.get(i).getCtJsonData());

                            String jsonData = apiResponseCardListSource.data.elements.get(i).getContent();
                            // Each card's content is read as event JSON, and cards whose content
                            // parses to null are skipped. A card that throws is logged and
                            // skipped, and the cards after it are still added.
                            try {
                                WeekViewEvent weekViewEvent = new Gson().fromJson(jsonData, WeekViewEvent.class);
                                if (weekViewEvent != null) {
                                    // Both times go through Utils.convertDateTimeLocal with the
                                    // same pattern in and out. The converted strings are stored
                                    // back and also parsed into the Calendar fields, and getEvents
                                    // later reads the strings.
                                    String startDate = Utils.convertDateTimeLocal(weekViewEvent.getStartDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                    String endDate = Utils.convertDateTimeLocal(weekViewEvent.getEndDateTime(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                    weekViewEvent.setStartDateTime(startDate);
                                    weekViewEvent.setEndDateTime(endDate);

                                    Calendar startTime = Calendar.getInstance();
                                    SimpleDateFormat toDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    startTime.setTime(toDateFormat.parse(startDate));
                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(toDateFormat.parse(endDate));
                                    weekViewEvent.setStartTime(startTime);
                                    weekViewEvent.setEndTime(endTime);

                                    // All-day is set only when the flag text equals YES, ignoring
                                    // case; any other value leaves the event's default.
                                    if ("YES".equalsIgnoreCase(weekViewEvent.getAllDayStr())) {
                                        weekViewEvent.setAllDay(true);
                                    }
                                    // An event whose id is already present is dropped together
                                    // with its card mapping, so the first copy loaded wins.
                                    if (!isEventExists(weekViewEvent)) {
                                        events.add(weekViewEvent);

                                        eventCardModelHashMap.put(weekViewEvent, cardModel);
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("TwigMe", e.toString());
                            }
                        }
                    }
                }

                // In day view the day-view actions and message are taken from the response. A null
                // message hides the message text; a response without day-view actions leaves the
                // previous model and message in place.
                if (viewType == DAY_VIEW && apiResponseCardListSource.data != null) {
                    if (apiResponseCardListSource.data.calendarDayViewActions != null) {
                        calendarDayViewModel = apiResponseCardListSource.data.calendarDayViewActions;
                        if (calendarDayViewModel != null && calendarDayViewModel.getMessage() != null) {
                            txtWeekViewMessage.setVisibility(View.VISIBLE);
                            txtWeekViewMessage.setText(calendarDayViewModel.getMessage());
                        } else {
                            txtWeekViewMessage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A response that fails to parse leaves the events as they were after the optional
            // clear.
            Log.i("TwigMe", e.toString());
        }
    }

    /**
     * Linear scan comparing ids with ==; the cost grows with the number of events loaded across
     * months.
     */
    private boolean isEventExists(WeekViewEvent weekViewEvent) {
        int size = events.size();
        for (int i = 0; i < size; i++) {
            if (events.get(i).getId() == weekViewEvent.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the leading yyyy-MM-dd of each stored date-time is parsed, and the time part is
     * ignored. An event matches when its start or its end falls in the 0-based newMonth of
     * newYear, or when it starts before that month and ends after it.
     */
    public List<WeekViewEvent> getEvents(int newYear, int newMonth) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
        for (WeekViewEvent event : events) {
            try {
                if (event.getStartDateTime() != null) {
                    Date startDate = dateFormat.parse(event.getStartDateTime());
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(startDate);
                    // A start or end date that does not parse is logged by the catch below, and
                    // that event is left out of the result.
                    Date endDate = dateFormat.parse(event.getEndDateTime());
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime(endDate);
                    // Cases are tried in order, and the third compares months counted as year * 12
                    // + month. An event from month 0 to month 2 of year Y matches query month 1,
                    // because 12Y + 0 < 12Y + 1 < 12Y + 2.
                    if (startTime.get(Calendar.MONTH) == newMonth && startTime.get(Calendar.YEAR) == newYear) {
                        matchedEvents.add(event);
                    } else if (endTime.get(Calendar.MONTH) == newMonth && endTime.get(Calendar.YEAR) == newYear) {
                        matchedEvents.add(event);
                    } else if (startTime.get(Calendar.YEAR) * 12 + startTime.get(Calendar.MONTH) < newYear * 12 + newMonth
                            && endTime.get(Calendar.YEAR) * 12 + endTime.get(Calendar.MONTH) > newYear * 12 + newMonth) {
                        matchedEvents.add(event);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return matchedEvents;
    }

    /**
     * Matches events whose start date falls on the given day, using a 0-based month; the end date
     * is not read.
     */
    public List<WeekViewEvent> getEvents(int newYear, int newMonth, int newDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
        for (WeekViewEvent event : events) {
            try {
                if (event.getStartDateTime() != null) {
                    Date startDate = dateFormat.parse(event.getStartDateTime());
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(startDate);
                    if ((startTime.get(Calendar.DAY_OF_MONTH)) == newDay && (startTime.get(Calendar.MONTH) == newMonth && startTime.get(Calendar.YEAR) == newYear)) {
                        matchedEvents.add(event);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return matchedEvents;
    }

    @SuppressWarnings("unused")
    public void refreshCalendar(String cardsFeedJson) {
        // Replaces cardsJson and reparses it after clearing the current month's events, then marks
        // that month fetched and caches it, so the following onMonthChanged takes the repaint
        // branch instead of fetching again.
        cardsJson = cardsFeedJson;
        initializeCards(cardsJson, true);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        yearEventsFetched.put(year, true);
        monthEventsFetched.put(year * 100 + month, true);
        SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
        String key = format.format(currentDate);
        eventsJson.put(key, cardsJson);

        mMonthView.refreshDrawableState();
        // Redraws the grid for the month of currentDate, and notifyDatasetChanged makes the week
        // view ask onMonthChanged again.
        mMonthView.refreshCalendar(calendar);
        mWeekView.refreshDrawableState();
        mWeekView.notifyDatasetChanged();

        // true makes month view replay onMonthChanged for currentDate, which paints the new events
        // on the grid.
        initCalendarView(true);
    }

    private void initSearchFilterSortVariables() {
        try {
            // Reads searchAndFilter from the data object of cardsJson; a missing data key leaves
            // the button and search layout as they are.
            JSONObject mainJsonObject = new JSONObject(cardsJson);
            if (mainJsonObject.has("data")) {
                CardListDataSource cardListDataSource = new Gson().fromJson(mainJsonObject.getString("data"), CardListDataSource.class);
                if (cardListDataSource != null && cardListDataSource.searchAndFilter != null) {
                    searchFilterSortModel = cardListDataSource.searchAndFilter;
                    if (cardListDataSource.searchAndFilter.isShowSearch()) {
                        laySearch.setVisibility(View.VISIBLE);
                    } else {
                        laySearch.setVisibility(View.GONE);
                    }
                    if (cardListDataSource.searchAndFilter.getFilterModel() != null) {
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                        if (!cardListDataSource.searchAndFilter.isShowSearch()) {
                            // density converts dp to pixels, so on a density of 2.0 the 35dp
                            // height becomes 70 pixels and the 5dp padding becomes 10.
                            float scale = getResources().getDisplayMetrics().density;

                            // With no search box, the icon button is restyled as a primary text
                            // button reading filter.
                            btnFilterAndSort.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_primary));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (scale * 35));
                            params.setMargins(0, 0, 0, 0);
                            btnFilterAndSort.setLayoutParams(params);
                            btnFilterAndSort.setText(getString(R.string.filter));
                            btnFilterAndSort.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                            btnFilterAndSort.setAllCaps(false);
                            btnFilterAndSort.setPadding((int) (scale * 5), 0, (int) (scale * 5), 0);
                        }
                    } else {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                } else {
                    btnFilterAndSort.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any error while reading the model hides the filter button.
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    private void initializeSearchFilterSortElements() {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            // The search model's URL and method are used for the debounced search request.
            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();

            // Builds the search URL from the search model's URL plus filter (the year and 1-based
            // month of currentDate at run time, interval 30), users, fns_filter and fns_sort, each
            // appended with ? or & as the existing query requires, and then sends jsonObject as
            // the body.
            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;
                    progress_spinner.setVisibility(View.VISIBLE);

                    String url = auto_complete_url;
                    Uri uri = Uri.parse(url);
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(currentDate);
                        int month = cal.get(Calendar.MONTH) + 1;
                        int year = cal.get(Calendar.YEAR);

                        JSONObject filterJsonObject = new JSONObject();
                        filterJsonObject.put("year", year);
                        filterJsonObject.put("month", month);
                        filterJsonObject.put("interval", 30);
                        if (uri.getQueryParameterNames().size() == 0) {
                            url = url.concat("?filter=" + URLEncoder.encode(filterJsonObject.toString(), "UTF-8"));
                        } else {
                            url = url.concat("&filter=" + URLEncoder.encode(filterJsonObject.toString(), "UTF-8"));
                        }

                        JSONObject selectedJson = new JSONObject();
                        selectedJson.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                        uri = Uri.parse(url);
                        if (uri.getQueryParameterNames().size() == 0) {
                            url = url.concat("?users=" + URLEncoder.encode(selectedJson.toString(), "UTF-8"));
                        } else {
                            url = url.concat("&users=" + URLEncoder.encode(selectedJson.toString(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String advanceSelectedFilter = searchFilterSortModel.getAdvanceSelectedFilter();
                    if (advanceSelectedFilter != null) {
                        uri = Uri.parse(url);
                        try {
                            if (uri.getQueryParameterNames().size() == 0) {
                                url = url.concat("?fns_filter=" + URLEncoder.encode(advanceSelectedFilter, "UTF-8"));
                            } else {
                                url = url.concat("&fns_filter=" + URLEncoder.encode(advanceSelectedFilter, "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String selectedSort = searchFilterSortModel.getSelectedSort();
                    if (selectedSort != null) {
                        uri = Uri.parse(url);
                        try {
                            if (uri.getQueryParameterNames().size() == 0) {
                                url = url.concat("?fns_sort=" + URLEncoder.encode(selectedSort, "UTF-8"));
                            } else {
                                url = url.concat("&fns_sort=" + URLEncoder.encode(selectedSort, "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // jsonObject is set by the text watcher and by the filter dialog before either
                    // of them posts this runnable.
                    TwigmeAPI.fetch(getContext(), url, auto_complete_method, jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            try {
                                // The results pass through refreshCalendar like fresh data, and
                                // isSearchResult lets an emptied search box restore the original
                                // events; the spinner is hidden on both success and failure.
                                refreshCalendar(result.getResponseText());
                                isSearchResult = true;
                                Utils.hideKeyboard(getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progress_spinner.setVisibility(View.GONE);
                        }
                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            progress_spinner.setVisibility(View.GONE);
                            Utils.showToast(getContext(), "" + result.getFailureMessage());

                        }
                    });
                }
            };

            try {
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // The keyboard search key is consumed without starting a search, because
                        // searches start from text changes.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            return true;
                        }
                        return handled;
                    }
                });

                if (searchFilterSortModel.getSearchModel().getHint() != null) {
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                }

                // The default text is set before the watcher below is added, so it does not start
                // a search.
                if (searchFilterSortModel.getSearchModel().getDefaultText() != null) {
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());
                }

                txt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change shows a close icon, and tapping that icon clears the text,
                        // which calls this method again with empty text.
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                            public void onClick(DrawablePosition target) {
                                switch (target) {
                                    case RIGHT:
                                        txt_search.setText("");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        final String searchtext = s.toString();
                        // Each change cancels the pending search. Text with at least two non-space
                        // characters posts a new one after 1000 ms, so typing ab and then abc
                        // within a second sends a single request for abc.
                        timeoutHandler.removeCallbacks(typingTimeout);

                        if (searchtext.trim().length() > 1) {
                            try {
                                if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                    jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                } else {
                                    jsonObject = new JSONObject();
                                }

                                jsonObject.put("searchQuery", searchtext);
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                if (!isTyping) {
                                    isTyping = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            isTyping = false;
                            // A single character only cancels. Empty text after a search reparses
                            // cardsJsonMain with the current month cleared.
                            if (searchtext.trim().length() == 0 && isSearchResult) {
                                initializeCards(cardsJsonMain, true);
                                isSearchResult = false;
                                Utils.hideKeyboard(getActivity());
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception e) {
                // Any error while wiring the search box is logged with a fixed message, and the
                // handlers set so far stay attached.
                Log.e("TwigMe", "JSON syntax error");
            }
        } else {
            // hide search layout
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    public void setSearchFilterSortBackgroundColor(int color) {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setBackgroundColor(color);
            // The tune icon is tinted white on dark backgrounds and dark gray on light ones;
            // nothing changes when there is no search model.
            if (Utils.isColorDark(color)) {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE));
            } else {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY));
            }
        }
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public String getCurrentLongPressDateTime() {
        return currentLongPressDateTime;
    }

    /**
     * Day count for the original view type; the month value of 30 matches the interval sent in
     * month fetches.
     */
    public int getInterval() {
        if (viewType == DAY_VIEW) {
            return 1;
        } else if (viewType == THREE_DAY_VIEW) {
            return 3;
        } else if (viewType == WEEK_VIEW) {
            return 7;
        } else if (viewType == MONTH_VIEW) {
            return 30;
        }
        return 30;
    }

    /**
     * Does no background work. It serves to run the first parse in onPostExecute, after the views
     * exist, between MainActivity's progress show and hide.
     */
    private class AsyncTaskLoadInitializeEventsInCalendar extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showScanProgress(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Parsing must come before initCalendarView, because the day view picks its scroll
            // hour from the parsed events.
            initializeCards(cardsJson, true);
            initCalendarView(false);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showScanProgress(false);
            }
        }
    }

    /**
     * Takes three parameters: mode, JSON and date. doInBackground only reorders them into mode,
     * date and JSON for onPostExecute.
     */
    private class AsyncTaskLoadEventsInCalendar extends AsyncTask<String, String, String[]> {
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showScanProgress(true);
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            String[] strArray = new String[3];
            strArray[0] = params[0];

            String json = params[1];
            // The date is copied only in init_event mode; otherwise slot 1 stays null and
            // onPostExecute skips the grid painting.
            if (params[0].equalsIgnoreCase("init_event") && (params.length > 1)) {
                strArray[1] = params[2];
            }
            strArray[2] = json;

            return strArray;
        }

        @Override
        protected void onPostExecute(String... result) {
            Date d;
            // Parses without clearing, so repeated loads rely on the id check to skip duplicates;
            // the week view is refreshed before the grid is painted for the parsed date.
            initializeCards(result[2], false);
            mWeekView.notifyDatasetChanged();
            if (result[0].equalsIgnoreCase("init_event")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    d = dateFormat.parse(result[1]);
                    initEvents(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showScanProgress(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

}
