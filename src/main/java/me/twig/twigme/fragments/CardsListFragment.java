package me.twig.twigme.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.CustomInformationDialog;
import me.twig.twigme.helpers.CustomTextView;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskForm;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.helpers.ProjectTaskFormUrls;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.models.WFMetadataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Most state lives in instance fields shared by the lifecycle callbacks, the API callbacks and the
 * search Runnable, and all of them touch views found in onCreateView. Any new path that loads data
 * should therefore run after onCreateView and should go through initializeCards, so that
 * cardAdapter, cardArrayListMain and the no-result panel stay consistent.
 */
public class CardsListFragment extends Fragment {

    /**
     * Found in onCreateView from the inflated layout. initViews can reassign it from the
     * activity's view tree, and when no such view is found there it is left null.
     */
    RecyclerView cardsRecyclerView;
    private Menu menu;
    private MenuInflater menuInflater;

    /**
     * Read from the "bgimgurl" argument in onCreateView. A non-null value triggers
     * checkAndShowBackgroundImage, which paints the image behind the recycler view.
     */
    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public String orgZviceID = null;
    public boolean showFavPromptOnExit = false;
    /**
     * Replaced by a new GridLayoutManager on every call to setLayoutManagerForRecyclerView. It
     * stays null until the first such call, and getCurrentVisiblePosition and
     * scrollToLastVisibleCard both do nothing while it is null.
     */
    GridLayoutManager mLayoutManager;
    /**
     * Holds the first completely visible adapter position captured before a same-page reload. A
     * value of -1 means there is no position to restore, and scrollToLastVisibleCard skips it.
     */
    int visiblePosition = -1;
    /**
     * Bundle key under which the layout manager's scroll state is saved in onSaveInstanceState and
     * read back in onViewStateRestored.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    /**
     * Column count of the grid. onCreateView reads it from the arguments, and both a missing
     * argument and a value of 0 fall back to 2: an argument of 3 gives 3, while 0 gives 2.
     */
    int numColumns = 2;
    /**
     * This initial value only holds when there are no arguments. onCreateView replaces it with the
     * "showActions" argument, which defaults to true, and the createInstance overload that takes a
     * parsed source sets it to true. It is copied onto every card built in initializeCards.
     */
    boolean showActions = Constants.isFlatLayout;

    /**
     * When true, cards get a margin of "0" and setupDecorationAndSearchFilterSort adds a
     * DividerItemDecoration. A response's custom_theme can switch it on but never switches it off.
     */
    boolean isFlatLayout = Constants.showFlatLayoutWithBorder;

    /**
     * Passed to the divider decoration and to carousel cards. A custom theme with isShowBorder
     * only ever sets it to true.
     */
    boolean showFlatLayoutWithBorder = true;
    /**
     * Index of this fragment's page inside a pager-style response. -1 means the JSON is a plain
     * list, and any other value makes the static-JSON paths use the indexed initializeCards
     * overload.
     */
    int tabPageNumber = -1;

    /**
     * Set when a search has replaced the adapter contents. The TextWatcher checks it on an emptied
     * query, rebuilds the full list from cardsJsonMain, then clears it.
     */
    boolean isSearchResult = false;

    LinearLayout laySearchFilterSort;
    ProgressBar progress_spinner;
    CustomEditText txt_search;
    /**
     * Request payload for the pending search. It holds "searchQuery", plus the search model's
     * jsondata for remote searches, and the typingTimeout Runnable reads it when it fires.
     */
    JSONObject jsonObject;
    private boolean isTyping = false;
    /**
     * Debounce delay in milliseconds: the search only runs once this long has passed with no
     * further text change.
     */
    private final int TYPING_TIMEOUT = 1000;
    /**
     * Posts the debounced search Runnable. onDestroyView removes any pending post so that the
     * Runnable does not touch views after they are gone.
     */
    private final Handler timeoutHandler = new Handler();
    private Runnable typingTimeout;
    /**
     * Search, filter and sort settings taken from the current response's searchAndFilter block.
     * When it is null the whole bar is hidden, and applying the filter dialog replaces it with a
     * deep clone of the dialog's model.
     */
    SearchFilterSortModel searchFilterSortModel;
    private Button btnFilterAndSort;
    /**
     * URL and HTTP method for remote searches, copied from the search model each time
     * initializeSearchFilterSortElements runs.
     */
    private String auto_complete_url;
    private String auto_complete_method;

    private LinearLayout layNoResultFound;
    private TextView no_results_pri_text;
    private TextView no_results_sec_text;
    /**
     * Created empty in onCreateView. Both initializeCards overloads return early while it is null,
     * so no cards are added before the view exists.
     */
    CardAdapter cardAdapter;
    /**
     * Kept so that the previous decoration can be removed before a new one is added. Without that,
     * each reload would stack another divider on top of the last.
     */
    DividerItemDecoration dividerItemDecoration;

    /**
     * Mirror of the cards added to the adapter by the last parse, including the trailing dummy
     * card. The in-app search filters this list rather than the adapter.
     */
    ArrayList<CardModel> cardArrayListMain;
    /**
     * Reused buffer holding the cards that matched the latest in-app search. It is cleared before
     * each search.
     */
    ArrayList<CardModel> cardArrayListTemp;

    /**
     * Latest raw JSON for this screen. It is the source for rebuilding after a search is cleared,
     * for reading search/filter settings, and for state saved on recreation.
     */
    String cardsJsonMain;

    /**
     * Endpoint, method and body for fetched pages. A redirect response overwrites all three before
     * the fetch is repeated.
     */
    String fetchAfterLoadUrl;
    String fetchAfterLoadMethod;
    String fetchAfterLoadJsonData;

    boolean loadDataInitially = false;
    boolean samePage = false;
    /**
     * dataLoadedInsideList becomes true once a response has been parsed into the list, and it is
     * saved with the instance state. After recreation, onCreateView then parses the restored
     * cardsJsonMain instead of fetching again.
     */
    boolean retainState = false, dataLoadedInsideList = false;
    boolean isWorkflowTaskView = false, isWorkflowTaskSubmissionView = false, isWorkflowTaskSubmissionViewAndShowEditAction = true;
    boolean isTimeLineView = false;
    /**
     * Chooses the wrap-height layout, suppresses the dummy card in the list parser and asks chart
     * cards for a reduced height.
     */
    boolean isOfTypeWrapHeight = false;
    /**
     * When true, both onCreateOptionsMenu and generatePageLevelMenu return immediately, leaving
     * the host's menu untouched.
     */
    boolean doNotChangeMenu = false;

    private HorizontalScrollView hScrollFilter;
    private LinearLayout hScrollFilterLayout;

    /**
     * One label view per tab in the horizontal filter strip. The single selected entry decides
     * which URL the list is loaded from and which empty-list message is shown.
     */
    ArrayList<CustomTextView> allFilterTextViews;
    /**
     * Set after the strip has been built once. The synthetic myProjects and myTasks tabs are built
     * only while it is false, so the tab's own response can later be parsed without rebuilding the
     * strip.
     */
    public boolean horizontalFilterMade = false;

    CustomInformationDialog customShowHelpPopup;
    /**
     * True while the list shows a cached tab response that has not yet been replaced by a
     * successful network call.
     */
    private boolean currentScreenHasOfflineData = false;
    /**
     * Key used for offline card storage in initializeCards. It is set from the selected tab's URL
     * only when a cached copy is shown, and when it is null, getPageURL is used instead.
     */
    private String currentTabURL = null;
    private boolean showProgressPercentage = false;

    /**
     * Cached response for the currently selected tab, or null. The network callbacks compare
     * against it and fall back to it.
     */
    String offline_response = null;

    /**
     * pageContext switches on the "myTasks" and "myProjects" behaviour: synthetic tabs, empty-list
     * texts and offline caching. pageContextURL is the base that those tab URLs are built from.
     */
    private String pageContext, pageContextURL;

    public boolean isShowProgressPercentage() {
        return showProgressPercentage;
    }

    public void setShowProgressPercentage(boolean showProgressPercentage) {
        this.showProgressPercentage = showProgressPercentage;
    }

    public String getCurrentTabURL() {
        return currentTabURL;
    }

    public void setCurrentTabURL(String currentTabURL) {
        this.currentTabURL = currentTabURL;
    }

    /**
     * Only the fetch-after-load createInstance sets this, and it is not part of the arguments. On
     * a recreated fragment it is null, and fetchAndLoadDataFromAPI then uses getActivity().
     */
    private Context context;

    /**
     * True from the moment a cached tab response is rendered until the network success callback,
     * or the snackbar's OK, resets it.
     */
    public boolean isCurrentScreenHasOfflineData() {
        return currentScreenHasOfflineData;
    }

    public void setCurrentScreenHasOfflineData(boolean currentScreenHasOfflineData) {
        this.currentScreenHasOfflineData = currentScreenHasOfflineData;
    }

    /**
     * Builds a fragment around an already parsed source instead of JSON arguments. No arguments
     * are set, so cardsJsonMain stays null and onCreateView calls initializeCards with it. Gson
     * returns null for a null body, so the parser falls back to this stored source.
     */
    public static CardsListFragment createInstance(ApiResponseCardListSource apiResponseCardListSource, boolean isOfTypeWrapHeight, boolean doNotChangeMenu) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        cardsListFragment.apiResponseCardListSource = apiResponseCardListSource;
        cardsListFragment.isOfTypeWrapHeight = isOfTypeWrapHeight;
        cardsListFragment.doNotChangeMenu = doNotChangeMenu;
        cardsListFragment.showActions = true;

        return cardsListFragment;
    }

    /**
     * Static JSON with an index: the index becomes tabPageNumber, so the indexed pager parser
     * reads page "index" of the response. The missing numColumns argument falls back to 2.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int index) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardsJson", cardsJson);
        bundle.putBoolean("samePage", samePage);
        bundle.putBoolean("retainState", retainState);
        bundle.putInt("index", index);
        cardsListFragment.setArguments(bundle);
        return cardsListFragment;
    }

    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String toolbarBgImgUrl, String orgZviceID, int index) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardsJson", cardsJson);
        bundle.putBoolean("samePage", samePage);
        bundle.putBoolean("retainState", retainState);
        bundle.putInt("numColumns", numColumns);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("orgZviceID", orgZviceID);
        bundle.putInt("index", index);
        cardsListFragment.setArguments(bundle);
        return cardsListFragment;
    }

    /**
     * Fetched page: no cardsJson argument is stored, so onCreateView wires an empty adapter and
     * fetches only if loadDataInitially is true. The context is held in a field, not in the
     * arguments.
     */
    public static CardsListFragment createInstance(String fetchAfterLoadUrl, String fetchAfterLoadMethod, String fetchAfterLoadJsonData, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String toolbarBgImgUrl, String orgZviceID, int index, boolean loadDataInitially, boolean timelineView, Context context) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fetchAfterLoadUrl", fetchAfterLoadUrl);
        bundle.putString("fetchAfterLoadMethod", fetchAfterLoadMethod);
        bundle.putString("fetchAfterLoadJsonData", fetchAfterLoadJsonData);
        bundle.putBoolean("loadDataInitially", loadDataInitially);
        bundle.putBoolean("isTimeLineView", timelineView);
        bundle.putBoolean("samePage", samePage);
        bundle.putBoolean("retainState", retainState);
        bundle.putInt("numColumns", numColumns);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("orgZviceID", orgZviceID);
        bundle.putInt("index", index);
        cardsListFragment.setArguments(bundle);
        cardsListFragment.context = context;
        return cardsListFragment;
    }

    /**
     * There is no index argument in this overload, so tabPageNumber stays -1 and the JSON is
     * parsed as a plain list.
     */
    public static CardsListFragment createInstance(String cardsJson, boolean samePage, boolean retainState, int numColumns, String bgImgUrl, String toolbarBgImgUrl, String toolBarThemeData, String orgZviceID) {
        CardsListFragment cardsListFragment = new CardsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardsJson", cardsJson);
        bundle.putBoolean("samePage", samePage);
        bundle.putBoolean("retainState", retainState);
        bundle.putInt("numColumns", numColumns);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("toolBarThemeData", toolBarThemeData);
        bundle.putString("orgZviceID", orgZviceID);
        cardsListFragment.setArguments(bundle);
        return cardsListFragment;
    }

    /**
     * Starts from a freshly inflated main menu each time and then adds the page-level items for
     * the static cardsJson argument. Fetched pages get their items later, through
     * generatePageLevelMenu in initializeCards, and only when samePage is set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (doNotChangeMenu) return;
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        menuInflater = inflater;
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("cardsJson") != null)
                generatePageLevelMenu(bundle.getString("cardsJson"));
        }
    }

    /**
     * Rebuilds the menu from scratch: it fixes the visibility of the built-in items, appends one
     * item per response-level action, and can lift "new" and "config" cards into icon items. It
     * needs onCreateOptionsMenu to have stored menu and menuInflater first, and it does nothing
     * before then. Any parse or null failure stops at the catch block, keeping the items added so
     * far.
     */
    private void generatePageLevelMenu(String cardsJson) {
        if (doNotChangeMenu) return;
        if (menu == null) return;
        menu.clear();
        menuInflater.inflate(R.menu.menu_main, this.menu);

        menu.findItem(R.id.action_progress).setVisible(false);
        menu.findItem(R.id.action_map_view).setVisible(false);
        menu.findItem(R.id.action_me).setVisible(false);
        menu.findItem(R.id.action_scan_qr).setVisible(Constants.SHOW_QR_ON_MENU);
        // The search item is shown only when the host reports the app dashboard. The host also
        // receives the menu so it can attach its own search view and, when enabled, a notification
        // item.
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).isDashBoardOfApp())
                menu.findItem(R.id.action_search).setVisible(true);
            else
                menu.findItem(R.id.action_search).setVisible(false);
            ((MainActivity) getActivity()).setSearchViewMenu(menu);
            if (Constants.NOTIFICATION_ON_TOP_BAR)
                ((MainActivity) getActivity()).setupNotificationOnTopBar(menu, businesstagid);
        }

        // Without a response body, only the built-in items are configured.
        if (cardsJson == null) return;
        try {
            Gson gson = new Gson();
            ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);

            if (apiResponseCardListSource != null
                    && apiResponseCardListSource.data != null
                    && apiResponseCardListSource.data.actions != null) {
                // Each response-level action becomes a plain text menu item whose click runs that
                // action through MenuItemActionsListener.
                for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++) {
                    InputWidgetDataSource inputWidgetDataSource = apiResponseCardListSource.data.actions.get(i);
                    MenuItem menuItem = menu.add(inputWidgetDataSource.title);
                    menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), apiResponseCardListSource.data.actions.get(i)));
                }
            }

            // A card whose trimmed title equals R.string.newString ignoring case gets an add icon,
            // and one whose title contains R.string.config gets a settings icon. Both items use
            // the card's index as the item id. initializeCards skips the same cards from the list
            // under the same flags.
            if (Constants.NEW_CARD_ON_TOPBAR || Constants.CONFIG_CARD_ON_TOPBAR) {
                for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                    if (checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.newString), false))
                        addMenuFromCardOnTopBar(apiResponseCardListSource.data.elements.get(i), i, R.mipmap.ic_action_add_circle_outline);
                    if (checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.config), true))
                        addMenuFromCardOnTopBar(apiResponseCardListSource.data.elements.get(i), i, R.mipmap.ic_action_settings);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending debounced search, which would otherwise fire against views that are
        // being destroyed.
        timeoutHandler.removeCallbacks(typingTimeout);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute to the options menu, so that onCreateOptionsMenu gets
        // called.
        setHasOptionsMenu(true);

        // Only fetched pages save cardsJsonMain, gzipped. It is unpacked here, before onCreateView
        // runs, so onCreateView can parse it instead of fetching again.
        if (savedInstanceState != null) {
            if (savedInstanceState.getByteArray("cardsJsonMain") != null) {
                try {
                    cardsJsonMain = Utils.ungzip(savedInstanceState.getByteArray("cardsJsonMain"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataLoadedInsideList = savedInstanceState.getBoolean("dataLoadedInsideList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Wrap-height fragments use a separate layout. Both layouts must contain every view id
        // looked up below.
        if (isOfTypeWrapHeight) {
            view = inflater.inflate(R.layout.fragment_cards_wrap_height, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_cards, container, false);
        }
        hScrollFilter = (HorizontalScrollView) view.findViewById(R.id.hScrollFilter);
        hScrollFilterLayout = (LinearLayout) view.findViewById(R.id.hScrollFilterLayout);
        laySearchFilterSort = (LinearLayout) view.findViewById(R.id.laySearchFilterSort);
        txt_search = (CustomEditText) view.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) view.findViewById(R.id.btnFilterAndSort);
        layNoResultFound = (LinearLayout) view.findViewById(R.id.layNoResultFound);
        no_results_pri_text = (TextView) view.findViewById(R.id.no_results_pri_text);
        no_results_sec_text = (TextView) view.findViewById(R.id.no_results_sec_text);
        cardsRecyclerView = (RecyclerView) view.findViewById(R.id.cards_recycler_view);
        // Any touch on the list asks the host to show its floating header. Returning false leaves
        // scrolling and clicks to the RecyclerView.
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });
        cardsRecyclerView.setHasFixedSize(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The argument is read twice, so that a stored 0 maps to the default: with no argument
            // you get 2, with 0 you get 2, with 3 you get 3.
            numColumns = bundle.getInt("numColumns", 2) == 0 ? 2 : bundle.getInt("numColumns", 2);
            showActions = bundle.getBoolean("showActions", true);
        }

        // Starts with an empty adapter. initializeCards fills it later and returns early while
        // this field is null.
        cardAdapter = new CardAdapter(getContext(), getActivity(), new ArrayList<CardModel>(), true);
        // Puts each successfully loaded background bitmap behind the list, but only while the
        // fragment still has an activity and a view. checkAndShowBackgroundImage and the download
        // task both load into this one target.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null && cardsRecyclerView != null && getActivity() != null && getActivity().getResources() != null) {
                    Drawable d = new BitmapDrawable(getActivity().getResources(), bitmap);
                    cardsRecyclerView.setBackground(d);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Second read of the arguments, after the adapter and image target exist, because
        // checkAndShowBackgroundImage needs the target.
        bundle = getArguments();
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            if (bgImgUrl != null) {
                checkAndShowBackgroundImage(bgImgUrl);
            }

            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            orgZviceID = bundle.getString("orgZviceID");
            showFavPromptOnExit = bundle.getBoolean("showFavPromptOnExit");
            businesstagid = bundle.getString("businesstagid");
            tabPageNumber = bundle.getInt("index", -1);

            fetchAfterLoadUrl = bundle.getString("fetchAfterLoadUrl");
            // Static pages take their JSON from the arguments. Fetched pages keep whatever
            // onCreate restored, which is null on a first start.
            cardsJsonMain = fetchAfterLoadUrl == null ? bundle.getString("cardsJson") : cardsJsonMain;
            fetchAfterLoadMethod = bundle.getString("fetchAfterLoadMethod");
            fetchAfterLoadJsonData = bundle.getString("fetchAfterLoadJsonData");
            samePage = bundle.getBoolean("samePage");
            retainState = bundle.getBoolean("retainState");
            loadDataInitially = bundle.getBoolean("loadDataInitially");
            isTimeLineView = bundle.getBoolean("isTimeLineView", false);
            isWorkflowTaskView = bundle.getBoolean("isWorkflowTaskView", false);
            isWorkflowTaskSubmissionView = bundle.getBoolean("isWorkflowTaskSubmissionView", false);
            isWorkflowTaskSubmissionViewAndShowEditAction = bundle.getBoolean("isWorkflowTaskSubmissionViewAndShowEditAction", true);
            pageContext = bundle.getString("pageContext");
            pageContextURL = bundle.getString("pageContextURL");

            if (dataLoadedInsideList || fetchAfterLoadUrl == null) {
                // The indexed pager parser is used for static tab page JSON. A restored fetched
                // response is always parsed as a plain list, whatever tabPageNumber is.
                if (tabPageNumber != -1 && fetchAfterLoadUrl == null) {
                    initializeCards(cardsJsonMain, samePage, retainState, tabPageNumber, false);
                } else {
                    initializeCards(cardsJsonMain, samePage, retainState, false);
                }
                dataLoadedInsideList = true;
                setupDecorationAndSearchFilterSort();
            } else {
                // Fetched page with nothing loaded yet: the empty adapter and a grid are installed
                // now, so the later fetch only has to add cards.
                cardsRecyclerView.setAdapter(cardAdapter);
                setLayoutManagerForRecyclerView(numColumns);
                if (loadDataInitially)
                    fetchAndLoadDataFromAPI();
            }
        }

        // Parses the source handed to the parsed-source createInstance overload.
        if (apiResponseCardListSource != null) {
            initializeCards(cardsJsonMain, false, false, false);
        }
        return view;
    }

    /**
     * Shows a cancelable dialog over a 75 percent dim. initializeCards uses it for the my-tasks
     * help message.
     */
    public void showHelpInformationPopup(String title, String message) {

        customShowHelpPopup = new CustomInformationDialog(getActivity(), title, message);
        customShowHelpPopup.setCancelable(true);
        WindowManager.LayoutParams lp = customShowHelpPopup.getWindow().getAttributes();
        lp.dimAmount = 0.75F;
        customShowHelpPopup.getWindow().setAttributes(lp);
        customShowHelpPopup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        customShowHelpPopup.show();
    }

    /**
     * Loads this page from fetchAfterLoadUrl and renders it, following server redirects by calling
     * itself again. Inside MainActivity the selected user context is attached as a "users" query
     * value first. Each call extends the stored URL itself, so a repeated call builds on the URL
     * as the last call left it.
     */
    public void fetchAndLoadDataFromAPI() {
        try {
            if (getActivity() instanceof MainActivity) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());
                // The separator depends on whether the URL already has a query. For example,
                // "…/list" becomes "…/list?users={"selected":…}", while "…/list?a=1" becomes
                // "…/list?a=1&users=…".
                if (Uri.parse(fetchAfterLoadUrl).getQueryParameterNames().size() == 0)
                    fetchAfterLoadUrl = fetchAfterLoadUrl.concat("?users=").concat(jsonObject.toString());
                else
                    fetchAfterLoadUrl = fetchAfterLoadUrl.concat("&users=").concat(jsonObject.toString());
                // "users" was added just above, so the URL already has a query and "&" is the
                // right separator here.
                if (isTimeLineView) {
                    fetchAfterLoadUrl = fetchAfterLoadUrl.concat("&light=true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // context, when it was set, wins over the activity. The false flag and the callback order
        // are whatever TwigmeAPI.fetch defines.
        TwigmeAPI.fetch(context == null ? getActivity() : context, fetchAfterLoadUrl, fetchAfterLoadMethod, fetchAfterLoadJsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                try {
                    // Marked loaded before parsing, so that a state save after this point keeps
                    // the new response instead of triggering a refetch.
                    dataLoadedInsideList = true;
                    JSONObject jsonObject = new JSONObject(callResult.getResponseText());
                    // A redirect response replaces the request with redirect_url and
                    // redirect_method, plus redirect_json_data when present, and fetches again.
                    // Each hop re-enters this method and appends "users" again.
                    if (jsonObject.has("is_redirect") && jsonObject.getBoolean("is_redirect") == true) {
                        fetchAfterLoadUrl = jsonObject.getString("redirect_url");
                        fetchAfterLoadMethod = jsonObject.getString("redirect_method");
                        fetchAfterLoadJsonData = jsonObject.has("redirect_json_data") ? jsonObject.getString("redirect_json_data") : null;
                        fetchAndLoadDataFromAPI();
                    } else {
                        // Stored before rendering, so search reset, filter settings and state
                        // saving all see this response.
                        cardsJsonMain = callResult.getResponseText();
                        initializeCards(callResult.getResponseText(), samePage, retainState, false);
                        setupDecorationAndSearchFilterSort();
                        Utils.hideKeyboard(getActivity());

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).expandToolBar(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                // A failed fetch leaves any existing list in place and only reports the message.
                progress_spinner.setVisibility(View.GONE);
                Utils.showToast(getContext(), "" + callResult.getFailureMessage());
            }
        });
    }

    /**
     * Re-applies the divider decoration and re-reads the search/filter/sort settings from
     * cardsJsonMain. It must run after cardsJsonMain holds the response being shown.
     * initSearchFilterSortVariables has to come before initializeSearchFilterSortElements, because
     * the latter reads searchFilterSortModel.
     */
    private void setupDecorationAndSearchFilterSort() {
        if (isFlatLayout) {
            if (dividerItemDecoration != null)
                cardsRecyclerView.removeItemDecoration(dividerItemDecoration);
            dividerItemDecoration = new DividerItemDecoration(getContext(),
                    2, numColumns, showFlatLayoutWithBorder, false);
            cardsRecyclerView.addItemDecoration(dividerItemDecoration);
        }
        // The dialog edits the current searchFilterSortModel. Applying it stores a deep clone, so
        // later dialog edits do not change the active settings until applied again.
        btnFilterAndSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterSortDialog filterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                filterSortDialog.setCancelable(true);
                WindowManager.LayoutParams lp = filterSortDialog.getWindow().getAttributes();
                lp.dimAmount = 0.75F;
                filterSortDialog.getWindow().setAttributes(lp);
                filterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                filterSortDialog.getWindow().setGravity(Gravity.CENTER);
                filterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
                    @Override
                    public void onApplyFilterPressed(SearchFilterSortModel model) {
                        searchFilterSortModel = model.deepClone();
                        try {
                            // The literal text "null" is treated the same as no jsondata, so the
                            // search payload then starts as an empty object.
                            if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                            } else {
                                jsonObject = new JSONObject();
                            }
                            jsonObject.put("searchQuery", txt_search.getText().toString());
                            // Runs the same Runnable as typing, after 100 ms, so the chosen filter
                            // and sort are sent together with the current search text.
                            timeoutHandler.postDelayed(typingTimeout, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                filterSortDialog.show();
            }
        });
        initSearchFilterSortVariables(tabPageNumber);
        initializeSearchFilterSortElements();
    }

    /**
     * Sets up the list on a RecyclerView found in the activity's layout rather than the
     * fragment's. It uses the same span rules as setLayoutManagerForRecyclerView, short item
     * animations, and a new adapter only when none is attached yet.
     */
    private void initViews() {
        cardsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.cards_recycler_view);

        if (cardsRecyclerView == null) {
            return;
        }

        cardsRecyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numColumns);
        // Full-width cards, and adapter card types 1 and 2, span every column, and every other
        // type takes one column. With numColumns 2, two one-column cards share a row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                CardModel model = cardAdapter.getItem(position);
                if (model.isFullWidthCard()) {
                    return numColumns;
                }

                switch (cardAdapter.getCardType(model)) {
                    case 1:
                        return numColumns;
                    case 2:
                        return numColumns;
                    case 3:
                        return 1;
                    case 4:
                        return 1;
                    case 5:
                        return 1;
                    case 6:
                        return 1;
                    case 7:
                        return 1;
                    case 9:
                        return 1;
                    case 11:
                        return 1;
                    case 12:
                        return 1;
                    case 13:
                        return 1;
                    case 15:
                        return 1;
                }
                return 1;
            }
        });
        cardsRecyclerView.setLayoutManager(gridLayoutManager);
        cardsRecyclerView.setItemAnimator(new SlideInUpAnimator());
        // Each item animation lasts 10 ms, so list updates appear almost at once.
        cardsRecyclerView.getItemAnimator().setAddDuration(10);
        cardsRecyclerView.getItemAnimator().setRemoveDuration(10);
        cardsRecyclerView.getItemAnimator().setMoveDuration(10);
        cardsRecyclerView.getItemAnimator().setChangeDuration(10);
        if (cardsRecyclerView.getAdapter() == null) {
            cardAdapter = new CardAdapter(getContext(), getActivity(), new ArrayList<CardModel>(), true);
            cardsRecyclerView.setAdapter(cardAdapter);
        }
    }

    /**
     * Plain-list parser behind most loads: fetched pages, static pages without an index, searches,
     * tab switches and offline copies. It can build synthetic tabs, filters workflow cards, orders
     * ENTRY/EXIT cards, stores cards offline and queues project caching. It then fills cardAdapter
     * and cardArrayListMain. When isSearch is true or append mode is off, the adapter is emptied
     * first.
     */
    public void initializeCards(String responseBody, boolean samePage, boolean retainState, boolean isSearch) {
        // The no-result panel is hidden up front, and each empty-data branch below shows it again.
        noResultFoundVisibility(false, null, null);
        // Same-page loads remember the first fully visible card, so the list can scroll back to
        // it, and rebuild the menu from this response's actions.
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(responseBody);
        }

        // Unless the scroll state is to be kept, a new layout manager is installed, which starts
        // the list from the top.
        if (!retainState) {
            setLayoutManagerForRecyclerView(numColumns);
        }

        // Wrap-height fragments never get the blank trailing card.
        boolean addDummyCard = !isOfTypeWrapHeight;

        if (cardAdapter == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            // Gson returns null for a null or empty body. Parsing then falls back to the source
            // supplied through createInstance.
            ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(responseBody, ApiResponseCardListSource.class);
            if (apiResponseCardListSource == null)
                apiResponseCardListSource = this.apiResponseCardListSource;

            // The help popup appears only on a fresh, non-same-page, non-retained load of a
            // non-empty my-tasks list, and only when a message is configured.
            if (Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN != null && Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN.trim().length() > 0
                    && !samePage && !retainState && pageContext != null
                    && pageContext.equals("myTasks")
                    && apiResponseCardListSource != null
                    && apiResponseCardListSource.data != null
                    && apiResponseCardListSource.data.elements != null
                    && apiResponseCardListSource.data.elements.size() > 0) {
                // Newlines become <br>, so the configured message keeps its line breaks when
                // rendered as HTML.
                showHelpInformationPopup(getString(R.string.menu_help), Constants.SHOW_INFORMATION_POPUP_WITH_MESSAGE_IN_MY_TASK_LIST_SCREEN.replace("\n", "<br>"));
            }

            // Tabs sent by the server take precedence over the synthetic ones. Building them also
            // loads the first tab through filterListFromHorizontalFilter, and this response is
            // then processed as usual.
            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.horizontalFilterArr != null) {
                setupHorizontalFilter(apiResponseCardListSource.data.horizontalFilterArr);
            } else if (pageContext != null && pageContext.equals("myProjects") && !horizontalFilterMade) {
                ArrayList<HorizontalTopFilterModel> modelList = new ArrayList<>();
                String startFilterSeparator = "?";
                String userContextURl = "";
                // Picks the separator for the filter parameter: for example, "…/projects" gets
                // "?filter=…", while "…/projects?x=1" gets "&filter=…".
                if (Uri.parse(pageContextURL).getQueryParameterNames().size() > 0) {
                    startFilterSeparator = "&";
                }
                if (getActivity() instanceof MainActivity) {
                    // The user-context part always begins with "&", since a "filter=" parameter
                    // always comes before it.
                    userContextURl = "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
                }
                HorizontalTopFilterModel horizontalTopFilterModel2 = new HorizontalTopFilterModel();
                horizontalTopFilterModel2.setLabel(getContext().getString(R.string.active));
                horizontalTopFilterModel2.setValue("activeProject");
                horizontalTopFilterModel2.setUrl(pageContextURL.concat(startFilterSeparator).concat("filter=").concat(Utils.URLEncodeString("{\"status\":[\"Active\",\"Active (Delayed)\"]}")).concat(userContextURl));
                horizontalTopFilterModel2.setMethod("GET");
                modelList.add(horizontalTopFilterModel2);

                HorizontalTopFilterModel horizontalTopFilterModel3 = new HorizontalTopFilterModel();
                horizontalTopFilterModel3.setLabel(getContext().getString(R.string.completed));
                horizontalTopFilterModel3.setValue("completedProject");
                horizontalTopFilterModel3.setUrl(pageContextURL.concat(startFilterSeparator).concat("filter=").concat(Utils.URLEncodeString("{\"status\":[\"Completed\"]}")).concat(userContextURl));
                horizontalTopFilterModel3.setMethod("GET");
                modelList.add(horizontalTopFilterModel3);
                setupHorizontalFilter(modelList);
                return;
            } else if (pageContext != null && pageContext.equals("myTasks") && !horizontalFilterMade) {
                // A my-tasks URL whose "filter" query value mentions match_tags together with
                // Deals, or with Pitch, gets the matching tab set and returns early. Other filter
                // values build no tabs and fall through to normal rendering.
                String filterVal = null;
                Uri targetUri = Uri.parse(pageContextURL);
                for (String key : targetUri.getQueryParameterNames()) {
                    if (key != null && key.equalsIgnoreCase("filter")) {
                        String val = targetUri.getQueryParameter(key);
                        if (val != null && val.contains("match_tags") && val.contains("Deals")) {
                            filterVal = "Deal";
                        } else if (val != null && val.contains("match_tags") && val.contains("Pitch")) {
                            filterVal = "Pitch";
                        }
                    }
                }
                if (filterVal != null) {
                    setupHorizontalFilter(getDealsPitchFilters(filterVal));
                    return;
                }
            }

            // Theme flags can only switch flat layout, borders and timeline view on. A response
            // without them keeps the earlier values.
            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.custom_theme != null) {
                CustomThemeModel customThemeModel = apiResponseCardListSource.data.custom_theme;

                if (customThemeModel.isFlat())
                    isFlatLayout = true;
                if (customThemeModel.isShowBorder())
                    showFlatLayoutWithBorder = true;
                if (customThemeModel.isTimeLineView())
                    isTimeLineView = true;
            }

            // In retained-state loads the adapter's next card is removed before new cards are
            // appended.
            if (retainState)
                cardAdapter.removeNextCard();

            // No usable data: the panel shows the default texts, the list gets only the dummy
            // card, and earlier adapter contents are not cleared here.
            if (apiResponseCardListSource == null || apiResponseCardListSource.data == null || apiResponseCardListSource.data.elements == null) {
                noResultFoundVisibility(true, null, null);
                if (cardArrayListMain == null)
                    cardArrayListMain = new ArrayList<>();
                if (addDummyCard && !Constants.isFlatLayout) {
                    CardModel card = getNewDummyCard();
                    cardAdapter.add(card, -1);
                    cardArrayListMain.add(card);
                    cardAdapter.setLastCardIsDummyCard(true);
                }
                if (samePage) {
                    scrollToLastVisibleCard(visiblePosition);
                }
                return;
            }
            // Regular loads clear the adapter except in append mode, which needs both retainState
            // and samePage. For example, retainState true with samePage false still clears the
            // list.
            if (!isSearch) {
                if (!retainState || !samePage) {
                    cardAdapter.removeAll();
                    // An empty result gets a title chosen by pageContext. Screens without a
                    // pageContext keep the list empty and show no panel.
                    if (apiResponseCardListSource.data.elements.size() == 0 && (pageContext != null && pageContext.equals("myProjects"))) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundActive), null);
                    } else if (apiResponseCardListSource.data.elements.size() == 0 && (pageContext != null && pageContext.equals("myTasks"))) {
                        noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                    } else if (apiResponseCardListSource.data.elements.size() == 0 && pageContext != null) {
                        noResultFoundVisibility(true, getContext().getString(R.string.no_results_pri_text), null);
                    }
                }
            } else {
                // Searches always replace the list and mark it as a search result, so clearing the
                // query can restore the full list.
                cardAdapter.removeAll();
                isSearchResult = true;
                if (apiResponseCardListSource.data.elements.size() == 0 && (pageContext != null && pageContext.equals("myProjects"))) {
                    noResultFoundVisibility(true, getContext().getString(R.string.noProjectsFoundTitle), null);
                } else if (apiResponseCardListSource.data.elements.size() == 0 && (pageContext != null && pageContext.equals("myTasks"))) {
                    noResultFoundVisibility(true, getContext().getString(R.string.noTasksFoundTitle), null);
                }
            }
            // Middle cards are collected here. A card whose title starts with ENTRY or EXIT is
            // held apart and placed after the loop.
            ArrayList<CardModel> cardsHolder = new ArrayList<>();
            CardModel closingCard = null, OpeningCard = null;
            // The mirror list is cleared even in append mode, so afterwards it holds only this
            // response's cards.
            if (cardArrayListMain == null) {
                cardArrayListMain = new ArrayList<>();
            } else {
                cardArrayListMain.clear();
            }

            // Reset on every parse. The progress poller reads these IDs to compute the caching
            // percentage.
            projectIds = new ArrayList<>();
            ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetails = new ArrayList<ProjectTaskFormUrlDetails>();
            for (int i = 0; i < apiResponseCardListSource.data.elements.size(); i++) {
                InputWidgetDataSource localModel = null;
                // Workflow business screens drop some cards: "new" and "config" cards already
                // lifted into the top bar, and, in the task view, form cards not titled ENTRY or
                // EXIT.
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    if (Constants.NEW_CARD_ON_TOPBAR && checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.newString), false)) {
                        continue;
                    } else if (Constants.CONFIG_CARD_ON_TOPBAR && checkTitleOnCard(apiResponseCardListSource.data.elements.get(i), getString(R.string.config), true)) {
                        continue;
                    } else if (isWorkflowTaskView && (apiResponseCardListSource.data.elements.get(i).getCardType().equals("formcard") && !(apiResponseCardListSource.data.elements.get(i).getTitle().toUpperCase().startsWith("ENTRY") || apiResponseCardListSource.data.elements.get(i).getTitle().toUpperCase().startsWith("EXIT")))) {
                        continue;
                    } else if (isTimeLineView && apiResponseCardListSource.data.elements.get(i).getCardType().equals("textcard") && apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources() != null && apiResponseCardListSource.data.elements.get(i).getWfMetaData() != null) {
                        localModel = new InputWidgetDataSource();
                        localModel.setActionType("FETCH");
                        localModel.setTitle("");
                        localModel.setActionUrl(Constants.WORKFLOW_VIEW_TASKS.concat("isWorkFlowTasksView=true"));
                        localModel.setMethod("POST");
                        localModel.setCallOnCardClick("1");
                        localModel.setVisibility(false);

                        // Pass the task tags of the workflow metadata as the action's data
                        try {
                            WFMetadataModel wfMetadataModel = gson.fromJson(apiResponseCardListSource.data.elements.get(i).getWfMetaData(), WFMetadataModel.class);
                            // The action data joins the task tag and the estimate without its
                            // "estimate::" prefix. Task "T1" with estimate "estimate::3" gives
                            // "T1,3", and a missing task gives ",3".
                            String value = "";
                            if (wfMetadataModel.getTags() != null) {
                                if (wfMetadataModel.getTags().getTask() != null) {
                                    value = wfMetadataModel.getTags().getTask();
                                }
                                if (wfMetadataModel.getTags().getEstimate() != null) {
                                    value = value.concat(",").concat(wfMetadataModel.getTags().getEstimate().replace("estimate::", ""));
                                }
                                String key = wfMetadataModel.getTagsObjectKey();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(key, value);
                                localModel.setData(jsonObject.toString());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        InputWidgetDataSource[] localModels = {localModel};
                        // The element's actions are replaced here, and the copy into the card
                        // model happens at the "not skipped" step below.
                        apiResponseCardListSource.data.elements.get(i).setInputWidgetDataSources(localModels);
                    }
                }

                // A new CardModel is built from the parsed element's fields. The setters below
                // copy the rest, so any new element field needs its own line there.
                CardModel cardListDataModel = new CardModel(
                        apiResponseCardListSource.data.elements.get(i).getTagId(),
                        apiResponseCardListSource.data.elements.get(i).getCardType(),
                        apiResponseCardListSource.data.elements.get(i).getTitle(),
                        apiResponseCardListSource.data.elements.get(i).getTitleIcon(),
                        apiResponseCardListSource.data.elements.get(i).getSubTitle(),
                        apiResponseCardListSource.data.elements.get(i).getShowContent(),
                        apiResponseCardListSource.data.elements.get(i).getContent(),
                        apiResponseCardListSource.data.elements.get(i).getYouTubeUrl(),
                        apiResponseCardListSource.data.elements.get(i).getYouTubeThumbnailUrl(),
                        apiResponseCardListSource.data.elements.get(i).getVideoUrl(),
                        apiResponseCardListSource.data.elements.get(i).getImageThumbsUrls(),
                        apiResponseCardListSource.data.elements.get(i).getImageUrls(),
                        apiResponseCardListSource.data.elements.get(i).getUrl(),
                        apiResponseCardListSource.data.elements.get(i).getMethod(),
                        apiResponseCardListSource.data.elements.get(i).getCardsJsonUrl(),
                        apiResponseCardListSource.data.elements.get(i).getShowHeader(),
                        apiResponseCardListSource.data.elements.get(i).getBackgroundImageUrl(),
                        apiResponseCardListSource.data.elements.get(i).getLatLong(),
                        apiResponseCardListSource.data.elements.get(i).getAddress(),
                        apiResponseCardListSource.data.elements.get(i).getImageCaptions());

                // On workflow my-tasks screens, an element is skipped when the selected tab is the
                // upcomingTask tab. For each other tab entry, elements with status locked or
                // assigned lose the edit action. Elsewhere, skipping follows
                // isWorkflowTaskSubmissionViewAndShowEditAction.
                boolean skip = false;
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS && pageContext != null && pageContext.equals("myTasks")) {
                    for (CustomTextView ctv : allFilterTextViews != null ? allFilterTextViews : new ArrayList<CustomTextView>()) {
                        if (ctv.isSelected() && ctv.getHorizontalTopFilterModel().getValue().equals("upcomingTask")) {
                            skip = true;
                        } else {
                            if (apiResponseCardListSource.data.elements.get(i).getCardMetaModel() != null && apiResponseCardListSource.data.elements.get(i).getCardMetaModel().getStatus() != null
                                    && (apiResponseCardListSource.data.elements.get(i).getCardMetaModel().getStatus().equalsIgnoreCase("locked")
                                    || apiResponseCardListSource.data.elements.get(i).getCardMetaModel().getStatus().equalsIgnoreCase("assigned"))) {
                                apiResponseCardListSource.data.elements.get(i).setWorkflowTaskSubmissionViewAndShowEditAction(false);
                            }
                        }
                    }
                } else {
                    skip = !isWorkflowTaskSubmissionViewAndShowEditAction;
                }

                // Skipped elements bypass this block: no click action is attached, no actions are
                // copied onto the card here, and no project caching happens.
                if (!skip) {
                    setOnClickActionForCompletedTaskListCard(apiResponseCardListSource.data.elements.get(i));
                    if (isWorkflowTaskSubmissionView) {
                        setActionsOnFormSubmissionCardInTaskSubmissionView(apiResponseCardListSource.data.elements.get(i));
                    }
                    cardListDataModel.setInputWidgetDataSources(apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources());

                    // Project caching needs all of: a saveOffline response, the myProjects screen,
                    // the activeProject tab selected, and fewer than PROJECT_TO_BE_CACHED projects
                    // collected in this parse.
                    if (apiResponseCardListSource.saveOffline && pageContext != null && pageContext.equals("myProjects") && getCurrentlySelectTabFilter() != null
                            && getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals("activeProject") && projectIds.size() < Constants.PROJECT_TO_BE_CACHED) {
                        ProjectTaskFormUrlDetails taskFormUrlDetails = Utils.getOnClickProjectCardUrl(apiResponseCardListSource.data.elements.get(i), String.valueOf(apiResponseCardListSource.data.elements.get(i).getWid()));
                        if (taskFormUrlDetails != null) {
                            String url = taskFormUrlDetails.getUrl();
                            String filterSeparator = "?";
                            // Separator for appending to the project's own URL: "?" when it has no
                            // query yet, "&" when it does.
                            if (Uri.parse(taskFormUrlDetails.getUrl()).getQueryParameterNames().size() > 0) {
                                filterSeparator = "&";
                            }
                            String userContextURl = "";
                            if (getActivity() instanceof MainActivity) {
                                userContextURl = filterSeparator.concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
                            }

                            // userContextURl already starts with the separator. For example, URL
                            // "p?id=5" becomes "p?id=5&<context>".
                            taskFormUrlDetails.setUrl(url.concat(userContextURl));
                            projectTaskFormUrlDetails.add(taskFormUrlDetails);

                            // Three more request lists per project, tagged tasksActive,
                            // tasksUpcoming and tasksCompleted, add "page=" and an encoded status
                            // filter to the plain project URL. For example:
                            // "p?id=5&page=%7B…%7D&<context>".
                            projectTaskFormUrlDetails.add(new ProjectTaskFormUrlDetails(url.concat(filterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}").concat(userContextURl)), taskFormUrlDetails.getMethod(), taskFormUrlDetails.getJsonData(), "tasksActive", taskFormUrlDetails.getProjectId()));
                            projectTaskFormUrlDetails.add(new ProjectTaskFormUrlDetails(url.concat(filterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Assigned\"]}").concat(userContextURl)), taskFormUrlDetails.getMethod(), taskFormUrlDetails.getJsonData(), "tasksUpcoming", taskFormUrlDetails.getProjectId()));
                            projectTaskFormUrlDetails.add(new ProjectTaskFormUrlDetails(url.concat(filterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}").concat(userContextURl)), taskFormUrlDetails.getMethod(), taskFormUrlDetails.getJsonData(), "tasksCompleted", taskFormUrlDetails.getProjectId()));
                            projectIds.add(taskFormUrlDetails.getProjectId());
                        }
                    }
                }


                cardListDataModel.setWid(apiResponseCardListSource.data.elements.get(i).getWid());
                cardListDataModel.setImageActions(apiResponseCardListSource.data.elements.get(i).getImageActions());
                cardListDataModel.setShifted(apiResponseCardListSource.data.elements.get(i).isShifted());
                cardListDataModel.setValidity(apiResponseCardListSource.data.elements.get(i).getValidity());
                cardListDataModel.setFullWidthCard(apiResponseCardListSource.data.elements.get(i).isFullWidthCard());
                cardListDataModel.setCardIcon(apiResponseCardListSource.data.elements.get(i).getCardIcon());
                cardListDataModel.setCardColor(apiResponseCardListSource.data.elements.get(i).getCardColor());
                cardListDataModel.setCtUrl(apiResponseCardListSource.data.elements.get(i).getCtUrl());
                cardListDataModel.setCtMethod(apiResponseCardListSource.data.elements.get(i).getCtMethod());
                cardListDataModel.setCtJsonData(apiResponseCardListSource.data.elements.get(i).getCtJsonData());
                // Flat layouts force every card margin to "0", whatever the response asks for.
                if (isFlatLayout)
                    cardListDataModel.setMargin("0");
                else
                    cardListDataModel.setMargin(apiResponseCardListSource.data.elements.get(i).getMargin());
                cardListDataModel.setInTimeLineView(isTimeLineView);
                cardListDataModel.setJsonData(apiResponseCardListSource.data.elements.get(i).getJsonData());
                cardListDataModel.setIsShowActions(showActions);
                cardListDataModel.setColumns(numColumns);
                cardListDataModel.setIsBusiness(apiResponseCardListSource.data.elements.get(i).getIsBusiness());
                cardListDataModel.setData(apiResponseCardListSource.data.elements.get(i).getData());
                cardListDataModel.setSamePage(samePage);
                cardListDataModel.setRetainState(retainState);
                cardListDataModel.setCardHeaderModel(apiResponseCardListSource.data.elements.get(i).getCardHeaderModel());
                cardListDataModel.setCardFooterModel(apiResponseCardListSource.data.elements.get(i).getCardFooterModel());
                cardListDataModel.setCarouselPlaceHolderMessage(apiResponseCardListSource.data.elements.get(i).getCarouselPlaceHolderMessage());
                cardListDataModel.setCarouselCardNumberOfVisibleColumns(apiResponseCardListSource.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                cardListDataModel.setCardPercentageWidth(apiResponseCardListSource.data.elements.get(i).getCardPercentageWidth());
                cardListDataModel.setCardPercentageHeight(apiResponseCardListSource.data.elements.get(i).getCardPercentageHeight());
                cardListDataModel.setGroupActions(apiResponseCardListSource.data.elements.get(i).getGroupActions());
                cardListDataModel.setLayoutType(apiResponseCardListSource.data.elements.get(i).getLayoutType());
                cardListDataModel.setLabels(apiResponseCardListSource.data.elements.get(i).getLabels());
                cardListDataModel.setQrData(apiResponseCardListSource.data.elements.get(i).getQrData());
                cardListDataModel.setCommentsSection(apiResponseCardListSource.data.elements.get(i).getCommentsSection());
                cardListDataModel.setLocTracCheckLastNPoints(apiResponseCardListSource.data.elements.get(i).getLocTracCheckLastNPoints());
                cardListDataModel.setSections(apiResponseCardListSource.data.elements.get(i).getSections());
                cardListDataModel.setMoreContent(apiResponseCardListSource.data.elements.get(i).getMoreContent());

                cardListDataModel.setUpperGroupActions(apiResponseCardListSource.data.elements.get(i).getUpperGroupActions());
                cardListDataModel.setLowerGroupActions(apiResponseCardListSource.data.elements.get(i).getLowerGroupActions());
                cardListDataModel.setTextCardHorizontal(apiResponseCardListSource.data.elements.get(i).isTextCardHorizontal());
                cardListDataModel.setlIndicatorColor(apiResponseCardListSource.data.elements.get(i).getlIndicatorColor());
                cardListDataModel.setTitleSize(apiResponseCardListSource.data.elements.get(i).getTitleSize());
                cardListDataModel.setChartData(apiResponseCardListSource.data.elements.get(i).getChartData());

                cardListDataModel.setCardInteraction(apiResponseCardListSource.data.elements.get(i).getCardInteraction());
                cardListDataModel.setVerticalActions(apiResponseCardListSource.data.elements.get(i).getVerticalActions());
                cardListDataModel.setVerticalActionsCardType(apiResponseCardListSource.data.elements.get(i).isVerticalActionsCardType());
                cardListDataModel.setvActionsDefVisible(apiResponseCardListSource.data.elements.get(i).getvActionsDefVisible());
                cardListDataModel.setToplndicatorColor(apiResponseCardListSource.data.elements.get(i).getToplndicatorColor());
                // The expand/collapse behaviour is turned off for every card in the task
                // submission view.
                cardListDataModel.setExpandCollapseType(apiResponseCardListSource.data.elements.get(i).isExpandCollapseType() && !isWorkflowTaskSubmissionView ? true : false);
                cardListDataModel.setCardExpand(apiResponseCardListSource.data.elements.get(i).isCardExpand());
                cardListDataModel.setTimeLineActive(apiResponseCardListSource.data.elements.get(i).getTimeLineActive());
                cardListDataModel.setShowMoreLessLowerCards(apiResponseCardListSource.data.elements.get(i).isShowMoreLessLowerCards());
                cardListDataModel.setWfMetaData(apiResponseCardListSource.data.elements.get(i).getWfMetaData());
                cardListDataModel.setCardInTabTableIndex(apiResponseCardListSource.data.elements.get(i).getCardInTabTableIndex());
                cardListDataModel.setWorkflowTaskView(isWorkflowTaskView);
                cardListDataModel.setWorkflowTaskSubmissionView(isWorkflowTaskSubmissionView);
                cardListDataModel.setSaveCardOffline(apiResponseCardListSource.data.elements.get(i).isSaveCardOffline());
                cardListDataModel.setCardId(apiResponseCardListSource.data.elements.get(i).getCardId());
                if (isOfTypeWrapHeight)
                    cardListDataModel.setReduceChartCardHeight(true);

                if (tabPageNumber != -1)
                    cardListDataModel.setTabPageNumber(tabPageNumber);

                // A response that contains a nextcard drops the trailing dummy card.
                if (cardListDataModel.getCardType().equals("nextcard")) {
                    addDummyCard = false;
                }

                if (apiResponseCardListSource.data.elements.get(i).getCardType().equals("carouselcard")) {
                    cardListDataModel.setFlatLayout(isFlatLayout);
                    cardListDataModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                }

                // A response with exactly one element shows it at full width, whatever its type.
                if (apiResponseCardListSource.data.elements.size() == 1) {
                    cardListDataModel.setFullWidthCard(true);
                }

                // In the workflow task view the ENTRY card goes first and the EXIT card last
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && cardListDataModel.getTitle() != null && cardListDataModel.getTitle().toUpperCase().startsWith("ENTRY")) {
                    // A later ENTRY or EXIT card replaces an earlier one, so only the last of each
                    // is kept.
                    OpeningCard = cardListDataModel;
                } else if (Constants.IS_WORKFLOW_TYPE_BUSINESS && isWorkflowTaskView && cardListDataModel.getTitle() != null && cardListDataModel.getTitle().toUpperCase().startsWith("EXIT")) {
                    closingCard = cardListDataModel;
                } else {
                    cardsHolder.add(cardListDataModel);
                }

                // Offline card rows are keyed by the selected tab URL, or failing that by the
                // host's current URL. With neither, nothing is stored.
                String tabURL = getCurrentTabURL() != null ? getCurrentTabURL() : getPageURL();
                String cardId = String.valueOf(apiResponseCardListSource.data.elements.get(i).getCardId());
                // Only cards flagged for offline saving and having a positive card id are written,
                // as the Gson JSON of the card model.
                if (cardListDataModel.isSaveCardOffline() && tabURL != null && apiResponseCardListSource.data.elements.get(i).getCardId() > 0) {
                    OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
                    offlineDbHelper.open();
                    // A new entry is inserted, and an existing one is updated and checked for
                    // unsynced data. While that data has fewer than 5 sync retries, the card's
                    // actions are cleared, so it renders without them.
                    if (offlineDbHelper.checkEntryAlreadyExists("table_card_interaction_offline_table", tabURL, null, null, cardId) <= 0) {
                        offlineDbHelper.createOfflineCardInteractionEntry(tabURL, cardId, getCardValue(cardListDataModel), "", "", "");
                    } else {
                        offlineDbHelper.updateOfflineCardInteractionEntry(tabURL, cardId, getCardValue(cardListDataModel), "", "", "");
                        SyncDataModel syncDataModel = offlineDbHelper.getCardUnSyncDataInteractionEntry(tabURL, cardId);
                        if (syncDataModel != null) {
                            cardListDataModel.setOfflineUnSyncDataOnCard(syncDataModel);
                            if (syncDataModel.getSyncRetryCount() < 5)
                                cardListDataModel.setInputWidgetDataSources(null);
                        }
                    }
                    offlineDbHelper.close();
                }
            }

            // Cards reach the adapter in this order: the ENTRY card, the collected middle cards,
            // then the EXIT card. The mirror list follows the same order.
            if (OpeningCard != null) {
                cardAdapter.add(OpeningCard, -1);
                cardArrayListMain.add(OpeningCard);
            }
            for (CardModel cardModel : cardsHolder) {
                cardAdapter.add(cardModel, -1);
                cardArrayListMain.add(cardModel);
            }
            if (closingCard != null) {
                cardAdapter.add(closingCard, -1);
                cardArrayListMain.add(closingCard);
            }

            // Any collected project URLs turn on the top-bar percentage, start the progress
            // poller, and hand the URLs to a background store task.
            if (projectTaskFormUrlDetails.size() > 0) {
                showProgressPercentage = true;
                showNumberOfProjectsCachedPercentageOnTopBar();
                ProjectTaskFormUrls projectTaskFormUrls = new ProjectTaskFormUrls(projectTaskFormUrlDetails);
                new OfflineStoreProjectTaskForm(getContext()).execute(projectTaskFormUrls);
            }

            // The blank full-width card always goes last, and the adapter is told its last card is
            // the dummy.
            if (addDummyCard && !Constants.isFlatLayout) {
                CardModel card = getNewDummyCard();
                cardAdapter.add(card, -1);
                cardArrayListMain.add(card);
                cardAdapter.setLastCardIsDummyCard(true);
            }
            // Scrolls back to the position remembered on entry. Positions of -1 are ignored.
            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            // A failure part-way leaves the cards already added in place.
            Log.e("TwigMe", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Finished-task tabs (completedTask, Accepted, Upcoming Pitches, Feedback Given) replace a
     * card's actions with one hidden GET FETCH action that opens the card's submission. The card
     * id is appended directly: for id 42 the URL is WORKFLOW_GET_CARD + "42" +
     * "isWorkFlowTasksFormSubmissionFromAppView=true", plus the "without action" flag when editing
     * was turned off earlier. Cards with an id of 0 or less are left unchanged.
     */
    private void setOnClickActionForCompletedTaskListCard(CardModel model) {
        if (getCurrentlySelectTabFilter() != null && (getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals("completedTask")
                || getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals(ACCEPTED_TASK)
                || getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals(UPCOMING_PITCHES_TASK)
                || getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getValue().equals(FEEDBACK_GIVEN_TASK)) && model.getCardId() > 0) {
            InputWidgetDataSource localModel = new InputWidgetDataSource();
            localModel.setActionType("FETCH");
            localModel.setTitle("");
            localModel.setMethod("GET");
            localModel.setActionUrl(Constants.WORKFLOW_GET_CARD.concat(String.valueOf(model.getCardId())).concat("isWorkFlowTasksFormSubmissionFromAppView=true").concat(!model.isWorkflowTaskSubmissionViewAndShowEditAction() ? "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true" : ""));
            localModel.setCallOnCardClick("1");
            localModel.setVisibility(false);

            InputWidgetDataSource[] localModels = {localModel};
            model.setInputWidgetDataSources(localModels);
        }
    }

    /**
     * Keeps only the first action whose title is exactly "Edit", with its icon removed. When no
     * such action exists, the card keeps all its actions.
     */
    private void setActionsOnFormSubmissionCardInTaskSubmissionView(CardModel model) {
        if (model == null || model.getInputWidgetDataSources() == null || model.getInputWidgetDataSources().length <= 0)
            return;
        for (InputWidgetDataSource i : model.getInputWidgetDataSources()) {
            if (i.title.equals("Edit")) {
                i.setIcon(null);
                InputWidgetDataSource[] inputWidgetDataSources = {i};
                model.setInputWidgetDataSources(inputWidgetDataSources);
                return;
            }
        }
    }

    /**
     * Fallback key for offline card rows: the host's static current URL, or null outside
     * MainActivity.
     */
    private String getPageURL() {
        if (getActivity() instanceof MainActivity && MainActivity.getCurrentUrl() != null)
            return MainActivity.getCurrentUrl();
        return null;
    }

    private String getCardValue(CardModel card) {
        Gson gson = new Gson();
        return gson.toJson(card);
    }

    /**
     * With action true, shows the panel and hides the list. A non-blank title replaces the primary
     * text. The secondary text is the given message or, failing that, a text picked from
     * pageContext and the selected tab value. With action false, hides the panel and restores both
     * default texts for next time.
     */
    private void noResultFoundVisibility(boolean action, String title, String msg) {
        if (action) {
            layNoResultFound.setVisibility(View.VISIBLE);
            cardsRecyclerView.setVisibility(View.GONE);
            if (title != null && title.trim().length() > 0) {
                no_results_pri_text.setText(title);
            }
            if (msg != null && msg.trim().length() > 0) {
                no_results_sec_text.setText(msg);
            } else {
                // Tab values without a matching text leave the secondary text as it was.
                if (pageContext != null && pageContext.equals("myTasks")) {
                    CustomTextView customTextView = getCurrentlySelectTabFilter();
                    if (customTextView != null) {
                        if (customTextView.getHorizontalTopFilterModel().getValue().equals("activeTask")) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundActive));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals("upcomingTask")) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundUpcoming));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals("completedTask")) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundCompleted));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(OPEN_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundOpen));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(ON_HOLD_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundOnHold));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(REJECTED_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundRejected));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(ACCEPTED_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundAccepted));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(UPCOMING_PITCHES_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundUpcomingPitches));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(FEEDBACK_PENDING_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundFeedbackPending));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals(FEEDBACK_GIVEN_TASK)) {
                            no_results_sec_text.setText(getContext().getString(R.string.noTasksFoundFeedbackGiven));
                        }
                    }
                } else if (pageContext != null && pageContext.equals("myProjects")) {
                    CustomTextView customTextView = getCurrentlySelectTabFilter();
                    if (customTextView != null) {
                        if (customTextView.getHorizontalTopFilterModel().getValue().equals("activeProject")) {
                            no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundActive));
                        } else if (customTextView.getHorizontalTopFilterModel().getValue().equals("completedProject")) {
                            no_results_sec_text.setText(getContext().getString(R.string.noProjectsFoundCompleted));
                        }
                    }
                }
            }
        } else {
            layNoResultFound.setVisibility(View.GONE);
            cardsRecyclerView.setVisibility(View.VISIBLE);
            no_results_pri_text.setText(getContext().getString(R.string.no_results_pri_text));
            no_results_sec_text.setText(getContext().getString(R.string.no_results_sec_text));
        }
    }

    /**
     * Used before same-page reloads. The value stays unchanged while no layout manager exists.
     */
    private void getCurrentVisiblePosition() {
        if (mLayoutManager != null) {
            visiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * Needs a layout manager and a real position. The default -1 skips the scroll.
     */
    private void scrollToLastVisibleCard(int position) {
        if (mLayoutManager != null && position != -1) {
            cardsRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Indexed parser for pager-style JSON: only page "index" of data.elements is rendered. There
     * are no synthetic tabs, workflow rules, offline storage or no-result panel here. A trailing
     * dummy card is added unless the page has a nextcard, even in wrap-height mode. The list ends
     * with a fresh layout manager in every case, even after an exception.
     */
    public void initializeCards(String responseBody, boolean samePage, boolean retainState, int index, boolean isSearch) {
        if (samePage) {
            getCurrentVisiblePosition();
            generatePageLevelMenu(responseBody);
        }
        if (!retainState) {
            setLayoutManagerForRecyclerView(numColumns);
        }

        boolean addDummyCard = true;
        if (cardAdapter == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            ApiResponseCardPagerSource apiResponseCardPagerSource = gson.fromJson(responseBody, ApiResponseCardPagerSource.class);
            if (retainState)
                cardAdapter.removeNextCard();

            // If the page is missing or empty, nothing is cleared, and only the dummy card is
            // appended to the current contents. An index past the end throws and is caught below.
            if (apiResponseCardPagerSource != null
                    && apiResponseCardPagerSource.data != null
                    && apiResponseCardPagerSource.data.elements != null
                    && apiResponseCardPagerSource.data.elements.length > 0
                    && apiResponseCardPagerSource.data.elements[index] != null
                    && apiResponseCardPagerSource.data.elements[index].elements.size() > 0) {

                // Same clearing rule as the list parser: regular loads keep existing cards only in
                // append mode, and searches always clear.
                if (!isSearch) {
                    if (!retainState || !samePage)
                        cardAdapter.removeAll();
                } else {
                    cardAdapter.removeAll();
                    isSearchResult = true;
                }
                // Page elements are already CardModels, but each is copied into a new model, so
                // display flags such as columns and margin can be set without touching the parsed
                // data.
                LinkedList<CardModel> modelLinkedList = apiResponseCardPagerSource.data.elements[index].elements;
                if (cardArrayListMain == null) {
                    cardArrayListMain = new ArrayList<>();
                } else {
                    cardArrayListMain.clear();
                }
                for (int i = 0; i < modelLinkedList.size(); i++) {
                    CardModel cardListDataModel = new CardModel(
                            modelLinkedList.get(i).getTagId(),
                            modelLinkedList.get(i).getCardType(),
                            modelLinkedList.get(i).getTitle(),
                            modelLinkedList.get(i).getTitleIcon(),
                            modelLinkedList.get(i).getSubTitle(),
                            modelLinkedList.get(i).getShowContent(),
                            modelLinkedList.get(i).getContent(),
                            modelLinkedList.get(i).getYouTubeUrl(),
                            modelLinkedList.get(i).getYouTubeThumbnailUrl(),
                            modelLinkedList.get(i).getVideoUrl(),
                            modelLinkedList.get(i).getImageThumbsUrls(),
                            modelLinkedList.get(i).getImageUrls(),
                            modelLinkedList.get(i).getUrl(),
                            modelLinkedList.get(i).getMethod(),
                            modelLinkedList.get(i).getCardsJsonUrl(),
                            modelLinkedList.get(i).getShowHeader(),
                            modelLinkedList.get(i).getBackgroundImageUrl(),
                            modelLinkedList.get(i).getLatLong(),
                            modelLinkedList.get(i).getAddress(),
                            modelLinkedList.get(i).getImageCaptions());

                    cardListDataModel.setInputWidgetDataSources(modelLinkedList.get(i).getInputWidgetDataSources());
                    cardListDataModel.setImageActions(modelLinkedList.get(i).getImageActions());

                    cardListDataModel.setShifted(modelLinkedList.get(i).isShifted());
                    cardListDataModel.setValidity(modelLinkedList.get(i).getValidity());
                    cardListDataModel.setFullWidthCard(modelLinkedList.get(i).isFullWidthCard());
                    cardListDataModel.setCardIcon(modelLinkedList.get(i).getCardIcon());
                    cardListDataModel.setCardColor(modelLinkedList.get(i).getCardColor());
                    cardListDataModel.setCtUrl(modelLinkedList.get(i).getCtUrl());
                    cardListDataModel.setCtMethod(modelLinkedList.get(i).getCtMethod());
                    cardListDataModel.setCtJsonData(modelLinkedList.get(i).getCtJsonData());
                    if (isFlatLayout)
                        cardListDataModel.setMargin("0");
                    else
                        cardListDataModel.setMargin(modelLinkedList.get(i).getMargin());
                    cardListDataModel.setColumns(numColumns);
                    cardListDataModel.setJsonData(modelLinkedList.get(i).getJsonData());

                    cardListDataModel.setIsBusiness(modelLinkedList.get(i).getIsBusiness());
                    cardListDataModel.setIsShowActions(showActions);
                    cardListDataModel.setData(modelLinkedList.get(i).getData());
                    cardListDataModel.setSamePage(samePage);
                    cardListDataModel.setRetainState(retainState);
                    cardListDataModel.setCardHeaderModel(modelLinkedList.get(i).getCardHeaderModel());
                    cardListDataModel.setCardFooterModel(modelLinkedList.get(i).getCardFooterModel());
                    cardListDataModel.setCarouselPlaceHolderMessage(modelLinkedList.get(i).getCarouselPlaceHolderMessage());
                    cardListDataModel.setCarouselCardNumberOfVisibleColumns(modelLinkedList.get(i).getCarouselCardNumberOfVisibleColumns());
                    cardListDataModel.setCardPercentageWidth(modelLinkedList.get(i).getCardPercentageWidth());
                    cardListDataModel.setCardPercentageHeight(modelLinkedList.get(i).getCardPercentageHeight());
                    cardListDataModel.setGroupActions(modelLinkedList.get(i).getGroupActions());
                    cardListDataModel.setLayoutType(modelLinkedList.get(i).getLayoutType());
                    cardListDataModel.setLabels(modelLinkedList.get(i).getLabels());
                    cardListDataModel.setQrData(modelLinkedList.get(i).getQrData());
                    cardListDataModel.setCommentsSection(modelLinkedList.get(i).getCommentsSection());
                    cardListDataModel.setLocTracCheckLastNPoints(modelLinkedList.get(i).getLocTracCheckLastNPoints());
                    cardListDataModel.setSections(modelLinkedList.get(i).getSections());
                    cardListDataModel.setMoreContent(modelLinkedList.get(i).getMoreContent());

                    cardListDataModel.setUpperGroupActions(modelLinkedList.get(i).getUpperGroupActions());
                    cardListDataModel.setLowerGroupActions(modelLinkedList.get(i).getLowerGroupActions());
                    cardListDataModel.setTextCardHorizontal(modelLinkedList.get(i).isTextCardHorizontal());
                    cardListDataModel.setlIndicatorColor(modelLinkedList.get(i).getlIndicatorColor());
                    cardListDataModel.setToplndicatorColor(modelLinkedList.get(i).getToplndicatorColor());
                    cardListDataModel.setTitleSize(modelLinkedList.get(i).getTitleSize());
                    cardListDataModel.setChartData(modelLinkedList.get(i).getChartData());

                    cardListDataModel.setCardInteraction(modelLinkedList.get(i).getCardInteraction());
                    cardListDataModel.setVerticalActions(modelLinkedList.get(i).getVerticalActions());
                    cardListDataModel.setVerticalActionsCardType(modelLinkedList.get(i).isVerticalActionsCardType());
                    cardListDataModel.setvActionsDefVisible(modelLinkedList.get(i).getvActionsDefVisible());
                    cardListDataModel.setExpandCollapseType(modelLinkedList.get(i).isExpandCollapseType());
                    cardListDataModel.setCardExpand(modelLinkedList.get(i).isCardExpand());
                    cardListDataModel.setTimeLineActive(modelLinkedList.get(i).getTimeLineActive());
                    cardListDataModel.setShowMoreLessLowerCards(modelLinkedList.get(i).isShowMoreLessLowerCards());
                    cardListDataModel.setWfMetaData(modelLinkedList.get(i).getWfMetaData());
                    cardListDataModel.setCardInTabTableIndex(modelLinkedList.get(i).getCardInTabTableIndex());
                    // The page index is stamped onto each card only when one was given.
                    if (index != -1)
                        cardListDataModel.setTabPageNumber(index);

                    if (cardListDataModel.getCardType().equals("nextcard")) {
                        addDummyCard = false;
                    }

                    if (modelLinkedList.get(i).getCardType().equals("carouselcard")) {
                        cardListDataModel.setFlatLayout(isFlatLayout);
                        cardListDataModel.setShowFlatLayoutWithBorder(showFlatLayoutWithBorder);
                    }

                    if (modelLinkedList.size() == 1) {
                        cardListDataModel.setFullWidthCard(true);
                    }
                    cardAdapter.add(cardListDataModel, -1);
                    cardArrayListMain.add(cardListDataModel);
                }
            }
            // Unlike the list parser, this does not mark the adapter's last card as a dummy.
            if (addDummyCard && !Constants.isFlatLayout) {
                CardModel card = getNewDummyCard();
                cardAdapter.add(card, -1);
                cardArrayListMain.add(card);
            }
            if (samePage) {
                scrollToLastVisibleCard(visiblePosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", e.toString());
        }
        setLayoutManagerForRecyclerView(numColumns);
    }

    /**
     * Installs a new grid with the given column count and reattaches the adapter. Full-width
     * cards, and adapter types 1 and 2, span all columns, and other cards take one. With 2
     * columns, a full-width card fills its row and two type-3 cards share one.
     */
    private void setLayoutManagerForRecyclerView(final int columns) {
        mLayoutManager = new GridLayoutManager(getActivity(), columns);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A position of -1 spans the full numColumns field rather than the captured
                // columns value.
                if (position == -1) {
                    return numColumns;
                } else {
                    CardModel model = cardAdapter.getItem(position);
                    if (model != null && model.isFullWidthCard()) {
                        return columns;
                    }

                    switch (cardAdapter.getCardType(model)) {
                        case 1:
                            return columns;
                        case 2:
                            return columns;
                        case 3:
                            return 1;
                        case 4:
                            return 1;
                        case 5:
                            return 1;
                        case 6:
                            return 1;
                        case 7:
                            return 1;
                        case 9:
                            return 1;
                        case 11:
                            return 1;
                        case 12:
                            return 1;
                        case 13:
                            return 1;
                        case 15:
                            return 1;
                    }
                    return 1;
                }
            }
        });
        cardsRecyclerView.setAdapter(cardAdapter);
        cardsRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Source handed over by the parsed-source createInstance overload. It is used only when the
     * JSON body parses to null.
     */
    ApiResponseCardListSource apiResponseCardListSource;

    /**
     * Restores the scroll state into whatever layout manager onCreateView installed. The saved
     * state was taken in onSaveInstanceState under BUNDLE_RECYCLER_LAYOUT.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (cardsRecyclerView != null) {
            Parcelable listState = cardsRecyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, listState);
        }
        // Only fetched pages save their JSON, gzipped. Static pages rebuild from their arguments
        // instead.
        try {
            if (fetchAfterLoadUrl != null)
                outState.putByteArray("cardsJsonMain", Utils.gzip(cardsJsonMain));
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putBoolean("dataLoadedInsideList", dataLoadedInsideList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the blank full-width header card with single-space title and subtitle that the
     * parsers append after the real cards.
     */
    public CardModel getNewDummyCard() {
        CardModel card = new CardModel();
        card.setCardType("headercard");
        card.setTitle(" ");
        card.setSubTitle(" ");
        card.setContent(null);
        card.setShowHeader("true");
        card.setFullWidthCard(true);
        return card;
    }

    /**
     * Shared by checkAndShowBackgroundImage and the download task, so that every path ends in the
     * same onBitmapLoaded handling.
     */
    Target backgroundImageTarget;

    /**
     * Looks for a cached copy under <external
     * storage>/Android/data/<package>/files/images/BusinessBackgroundImageTemp/, named after the
     * last path segment of the URL. If the copy exists it is shown. If not, the image is
     * downloaded into that folder when write permission is granted, or else loaded straight from
     * the URL. Two URLs with the same file name share one cache file.
     */
    private void checkAndShowBackgroundImage(String bgImgUrl) {
        String imageName = FilenameUtils.getName(bgImgUrl);
        File storageRootPath = Environment.getExternalStorageDirectory();
        String packageName = getActivity().getApplicationContext().getPackageName();
        File file = new File(storageRootPath.getAbsolutePath() + File.separator + "Android" + File.separator + "data" +
                File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp" + File.separator + imageName);

        if (file.exists()) {
            Uri imageUri = Uri.fromFile(new File((file.getAbsolutePath())));
            Picasso.with(getActivity()).load(imageUri).into(backgroundImageTarget);
        } else {
            int res = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res == PackageManager.PERMISSION_GRANTED) {
                new DownloadBusinessBackgroundImageForCache(getActivity()).execute(bgImgUrl);
            } else {
                Picasso.with(getActivity()).load(bgImgUrl).into(backgroundImageTarget);
            }
        }

    }

    /**
     * Downloads one background image into the cache folder on a background thread. onPostExecute
     * then shows the local file, or falls back to the remote URL if anything failed. The outcome
     * is passed through the success and path fields, not through the result value.
     */
    public class DownloadBusinessBackgroundImageForCache extends AsyncTask<String, String, String> {

        boolean success = false;
        String download_img_remote_path;
        Activity parentActivity;
        String downloaded_img_local_path;

        public DownloadBusinessBackgroundImageForCache(Activity activity) {
            this.parentActivity = activity;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            InputStream input = null;
            OutputStream outputStream = null;
            try {
                download_img_remote_path = params[0];
                URL url = null;
                try {

                    url = new URL(download_img_remote_path);
                    conn = (HttpURLConnection) url.openConnection();
                    // Waits up to 30 seconds to connect before the attempt counts as failed.
                    conn.setConnectTimeout(30000);
                    conn.connect();
                    conn.getContentLength();
                    input = new BufferedInputStream(url.openStream(), 8192);
                    File storageRootPath = Environment.getExternalStorageDirectory();
                    String packageName = getActivity().getApplicationContext().getPackageName();
                    File file = new File(storageRootPath.getAbsolutePath() + File.separator + "Android" + File.separator + "data" +
                            File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp");
                    // mkdirs also returns false when the folder already exists, so this only logs
                    // and the download goes on.
                    boolean isDirectoryCreated = file.mkdirs();
                    if (!isDirectoryCreated) {
                        Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
                    }
                    String imageName = FilenameUtils.getName(download_img_remote_path);
                    File outputFile = new File(file, imageName);
                    outputStream = new FileOutputStream(outputFile);
                    // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                    outputStream.flush();
                    outputStream.close();
                    input.close();

                    downloaded_img_local_path = outputFile.getAbsolutePath();
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            } finally {
                // Releases the streams and the connection on every path, including an exception
                // part-way through the copy.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(input);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            if (success) {
                Uri imageUri = Uri.fromFile(new File((downloaded_img_local_path)));
                Picasso.with(getActivity()).load(imageUri).into(backgroundImageTarget);
            } else {
                Picasso.with(getActivity()).load(download_img_remote_path).into(backgroundImageTarget);
            }
        }
    }

    /**
     * Clears searchFilterSortModel and looks for settings in cardsJsonMain: first
     * data.searchAndFilter, then page "index" of a pager response. The filter button is shown only
     * when the settings contain a filter model. Any parse failure, including a null cardsJsonMain
     * or an index of -1 against a pager array, hides the button and leaves the settings null.
     */
    private void initSearchFilterSortVariables(int index) {
        try {
            searchFilterSortModel = null;
            JSONObject jsonObject = new JSONObject(cardsJsonMain);
            if (jsonObject.has("data")) {
                Gson gson = new Gson();
                CardListDataSource cardListDataSource = gson.fromJson(jsonObject.getString("data"), CardListDataSource.class);

                if (cardListDataSource != null && cardListDataSource.searchAndFilter != null) {
                    searchFilterSortModel = cardListDataSource.searchAndFilter;
                    if (searchFilterSortModel.getFilterModel() != null)
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                    else
                        btnFilterAndSort.setVisibility(View.GONE);
                } else {
                    ApiResponseCardPagerSource apiResponseCardPagerSource = gson.fromJson(cardsJsonMain, ApiResponseCardPagerSource.class);
                    if (apiResponseCardPagerSource != null
                            && apiResponseCardPagerSource.data != null
                            && apiResponseCardPagerSource.data.elements != null
                            && apiResponseCardPagerSource.data.elements.length > 0
                            && apiResponseCardPagerSource.data.elements[index] != null
                            && apiResponseCardPagerSource.data.elements[index].getSearchAndFilter() != null) {
                        searchFilterSortModel = apiResponseCardPagerSource.data.elements[index].getSearchAndFilter();
                        if (searchFilterSortModel.getFilterModel() != null)
                            btnFilterAndSort.setVisibility(View.VISIBLE);
                        else
                            btnFilterAndSort.setVisibility(View.GONE);
                    } else
                        btnFilterAndSort.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tab strip from the given models and selects the first label, which is added
     * while the strip is empty. It then loads that tab. An empty model list changes nothing.
     */
    private void setupHorizontalFilter(ArrayList<HorizontalTopFilterModel> modelArrayList) {
        if (modelArrayList.size() > 0) {
            hScrollFilter.setVisibility(View.VISIBLE);
            hScrollFilterLayout.removeAllViews();
            if (allFilterTextViews == null) {
                allFilterTextViews = new ArrayList<>();
            } else {
                allFilterTextViews.clear();
            }

            for (int i = 0; i < modelArrayList.size(); i++) {
                hScrollFilterLayout.addView(createLabel(modelArrayList.get(i), hScrollFilterLayout.getChildCount() == 0 ? true : false));
            }
            horizontalFilterMade = true;
            if (hScrollFilterLayout.getChildCount() > 0) {
                filterListFromHorizontalFilter();
            }
        }
    }

    /**
     * Builds one tab label sized in dp through the pixel density. At density 3 the margins come to
     * 6, 6, 6 and 3 px, the padding to 12, 6, 12 and 6 px, and the minimum width to 300 px. The
     * label is registered in allFilterTextViews, so that list must exist before this is called.
     */
    private TextView createLabel(final HorizontalTopFilterModel filterModel, boolean isSelected) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins((int) (Utils.getPixelDensity(getContext()) * 2), (int) (Utils.getPixelDensity(getContext()) * 2), (int) (Utils.getPixelDensity(getContext()) * 2), (int) (Utils.getPixelDensity(getContext()) * 1));

        CustomTextView textView = new CustomTextView(getContext());
        textView.setLayoutParams(layoutParams);
        textView.setPadding((int) (Utils.getPixelDensity(getContext()) * 4), (int) (Utils.getPixelDensity(getContext()) * 2), (int) (Utils.getPixelDensity(getContext()) * 4), (int) (Utils.getPixelDensity(getContext()) * 2));
        textView.setMinWidth((int) (Utils.getPixelDensity(getContext()) * 100));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText(Utils.getValueFromHtml(filterModel.getLabel()).toString());
        textView.setHorizontalTopFilterModel(filterModel);
        if (isSelected) {
            textView.setSelected(true);
            textView.setBackground(makeDrawable(false));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textView.setBackground(makeDrawable(true));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            textView.setTypeface(Typeface.DEFAULT);
        }
        // A tap on the selected tab does nothing. Otherwise every other label is restyled as
        // unselected before this one is selected and loaded, so exactly one stays selected.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomTextView textView = (CustomTextView) v;
                if (textView.isSelected()) {
                    return;
                }
                LinearLayout linearLayout = (LinearLayout) textView.getParent();
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    if (v != linearLayout.getChildAt(i)) {
                        CustomTextView ctv = (CustomTextView) linearLayout.getChildAt(i);
                        ctv.setBackground(makeDrawable(true));
                        ctv.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        ctv.setTypeface(Typeface.DEFAULT);
                        ctv.setSelected(false);
                    }
                }
                textView.setSelected(true);
                textView.setBackground(makeDrawable(false));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                filterListFromHorizontalFilter();
            }
        });
        allFilterTextViews.add(textView);
        return textView;
    }

    /**
     * Tab background: false gives the selected style, filled with the primary colour and outlined
     * in white. true gives the unselected style, white with a black outline. The corner radius is
     * 4 dp, and the stroke is 0.5 dp truncated to whole pixels: density 3 gives 1 px, density 1.5
     * gives 0.
     */
    private GradientDrawable makeDrawable(boolean b) {
        GradientDrawable gd;
        if (!b) {
            int[] colors = new int[2];
            colors[0] = ContextCompat.getColor(getContext(), R.color.primary);
            colors[1] = ContextCompat.getColor(getContext(), R.color.primary);
            gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            gd.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.md_white_1000));
        } else {
            int[] colors = new int[2];
            colors[0] = ContextCompat.getColor(getContext(), R.color.md_white_1000);
            colors[1] = ContextCompat.getColor(getContext(), R.color.md_white_1000);
            gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(4 * Utils.getPixelDensity(getContext()));
            gd.setStroke((int) (0.5 * Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.black));
        }
        return gd;
    }

    /**
     * Returns the first selected label, or null when no strip has been built.
     */
    private CustomTextView getCurrentlySelectTabFilter() {
        if (allFilterTextViews != null) {
            for (CustomTextView customTextView : allFilterTextViews) {
                if (customTextView.isSelected()) {
                    return customTextView;
                }
            }
        }
        return null;
    }

    /**
     * Loads the selected tab in two steps. A cached response, if any, is rendered at once. The tab
     * URL is then fetched, with useOffline telling TwigmeAPI that a cached copy exists. The
     * request carries the tab URL in an APILocalHelper, so the callback can tell which tab it
     * belongs to.
     */
    private void filterListFromHorizontalFilter() {
        CustomTextView customTextView = getCurrentlySelectTabFilter();
        if (customTextView != null && customTextView.isSelected()) {
            offline_response = null;
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getContext());
            offlineDbHelper.open();
            // The last argument to getOfflineEntry is false for GET requests and true for any
            // other method.
            if (customTextView.getHorizontalTopFilterModel().getMethod().equalsIgnoreCase("GET")) {
                offline_response = offlineDbHelper.getOfflineEntry(customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), false);
            } else {
                offline_response = offlineDbHelper.getOfflineEntry(customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), true);
            }
            offlineDbHelper.close();
            // A cached copy is shown immediately, and its URL becomes the key for offline card
            // rows.
            if (offline_response != null) {
                cardsJsonMain = offline_response;
                setCurrentTabURL(customTextView.getHorizontalTopFilterModel().getUrl());
                setCurrentScreenHasOfflineData(true);
                initializeCards(offline_response, true, false, true);
                setupDecorationAndSearchFilterSort();
            }

            boolean useOffline = offline_response != null;
            APILocalHelper apiLocalHelper = new APILocalHelper();
            apiLocalHelper.setHorizontalFilterClickUrl(customTextView.getHorizontalTopFilterModel().getUrl());
            // The fetch is identified by 1L and by the tab URL, and the callbacks below act only
            // on the answer for the tab that is still selected.
            TwigmeAPI.fetch(getContext(), 1L, customTextView.getHorizontalTopFilterModel().getUrl(), customTextView.getHorizontalTopFilterModel().getMethod(), customTextView.getHorizontalTopFilterModel().getJsonData(), useOffline, apiLocalHelper, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult callResult) {
                    progress_spinner.setVisibility(View.GONE);
                    setCurrentScreenHasOfflineData(false);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissSnackBar(false);
                    }
                    try {
                        // Ignore responses for a tab that is no longer selected
                        if (callResult.getApiLocalHelper() != null && getCurrentlySelectTabFilter() != null && callResult.getApiLocalHelper().getHorizontalFilterClickUrl() != null && !callResult.getApiLocalHelper().getHorizontalFilterClickUrl().equals(getCurrentlySelectTabFilter().getHorizontalTopFilterModel().getUrl()))
                            return;

                        // cardsJsonMain takes the network response right away, even while the list
                        // still shows the cached copy. Search reset and filter settings therefore
                        // already use the new data.
                        cardsJsonMain = callResult.getResponseText();
                        if (offline_response != null) {
                            // A fresh response that differs from the cached one is not shown
                            // automatically. A snackbar offers it, and OK re-renders from
                            // cardsJsonMain. Identical responses change nothing.
                            if (getActivity() instanceof MainActivity && !offline_response.contentEquals(cardsJsonMain)) {
                                Snackbar snackBar = Snackbar.make(((MainActivity) getActivity()).getCoordinatorLayout(), getResources().getString(R.string.snack_bar_offline_message), Snackbar.LENGTH_INDEFINITE)
                                        .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                setCurrentScreenHasOfflineData(false);
                                                initializeCards(cardsJsonMain, true, false, true);
                                                setupDecorationAndSearchFilterSort();
                                            }
                                        });
                                // The 5000 ms duration set here replaces the indefinite length
                                // given to make.
                                snackBar.setDuration(5000);
                                snackBar.show();
                            }
                        } else {
                            // With no cached copy shown, the network response is rendered
                            // directly.
                            initializeCards(cardsJsonMain, true, false, true);
                            setupDecorationAndSearchFilterSort();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult callResult) {
                    progress_spinner.setVisibility(View.GONE);
                    // When a cached copy is on screen, the failure toast is suppressed and an
                    // offline-mode snackbar is shown instead.
                    if (offline_response == null)
                        Utils.showToast(getContext(), "" + callResult.getFailureMessage());

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).dismissSnackBar(false);
                    }
                    cardsJsonMain = offline_response;
                    if (cardsJsonMain != null) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 0);
                        }
                    } else {
                        // With nothing cached, a connectivity failure shows the no-internet text
                        // with a swipe-to-refresh hint. Any other failure shows the server's
                        // failure message under the default title.
                        if (callResult.getFailureMessage() != null && (callResult.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message)) || callResult.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.not_connect_to_internet_or_slow)))) {
                            noResultFoundVisibility(true, getResources().getString(R.string.no_internet_connection_message), getResources().getString(R.string.please_connect_to_internet).concat(getResources().getString(R.string.and)).concat(getResources().getString(R.string.swipe_down_to_refresh_screen)));
                        } else {
                            noResultFoundVisibility(true, getResources().getString(R.string.no_results_pri_text), callResult.getFailureMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Wires the search bar when settings exist and hides it when they don't. The typingTimeout
     * Runnable does the actual search: in-app searches filter cardArrayListMain locally, and other
     * searches build a query URL and fetch it. The TextWatcher debounces keystrokes into that
     * Runnable and restores the full list when the query is cleared.
     */
    private void initializeSearchFilterSortElements() {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();

            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;
                    progress_spinner.setVisibility(View.VISIBLE);
                    // In-app search matches case-insensitively against title, subtitle and
                    // content, then against label titles. Query "pump" matches a card titled
                    // "Water Pump". An empty query matches every card whose title, subtitle or
                    // content is non-null.
                    if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                        String query = "";
                        try {
                            if (jsonObject != null && jsonObject.has("searchQuery"))
                                query = jsonObject.getString("searchQuery").toLowerCase();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cardAdapter != null && cardArrayListMain != null) {
                            if (cardArrayListTemp == null) {
                                cardArrayListTemp = new ArrayList<>();
                            } else {
                                cardArrayListTemp.clear();
                            }
                            for (int i = 0; i < cardArrayListMain.size(); i++) {
                                if ((cardArrayListMain.get(i).getTitle() != null && cardArrayListMain.get(i).getTitle().toLowerCase().contains(query))
                                        || (cardArrayListMain.get(i).getSubTitle() != null && cardArrayListMain.get(i).getSubTitle().toLowerCase().contains(query))
                                        || (cardArrayListMain.get(i).getContent() != null && cardArrayListMain.get(i).getContent().toLowerCase().contains(query))) {
                                    cardArrayListTemp.add(cardArrayListMain.get(i));
                                } else if (cardArrayListMain.get(i).getLabels() != null) {
                                    for (LabelsModel labelsModel : cardArrayListMain.get(i).getLabels()) {
                                        if (labelsModel.getTitle() != null && labelsModel.getTitle().toLowerCase().contains(query)) {
                                            cardArrayListTemp.add(cardArrayListMain.get(i));
                                            break;
                                        }
                                    }
                                }
                            }
                            // The adapter shows only the matches, and the toast text is picked by
                            // count: 0 gives "No search result found", 1 the singular form, and
                            // more the plural.
                            cardAdapter.removeAll();
                            if (cardArrayListTemp.size() == 0) {
                                Utils.showToast(getContext(), "No search result found");
                            } else if (cardArrayListTemp.size() > 1) {
                                Utils.showToast(getContext(), cardArrayListTemp.size() + " search results found");
                            } else {
                                Utils.showToast(getContext(), cardArrayListTemp.size() + " search result found");
                            }
                            Utils.hideKeyboard(getActivity());
                            progress_spinner.setVisibility(View.GONE);
                            for (CardModel model : cardArrayListTemp) {
                                cardAdapter.add(model, -1);
                            }
                            isSearchResult = true;
                        }
                    } else {
                        String url = auto_complete_url;
                        Uri checkUri = Uri.parse(auto_complete_url);
                        String fns_filter = searchFilterSortModel.getKeyValueTypeFilter();
                        if (fns_filter != null) {
                            try {
                                if (checkUri.getQueryParameterNames().size() == 0) {
                                    url = url.concat("?fns_filter=").concat(URLEncoder.encode(fns_filter, "UTF-8"));
                                } else {
                                    url = url.concat("&fns_filter=").concat(URLEncoder.encode(fns_filter, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String fns_sort = searchFilterSortModel.getSelectedSort();
                        if (fns_sort != null) {
                            Uri checkUri2 = Uri.parse(url);
                            try {
                                if (checkUri2.getQueryParameterNames().size() == 0) {
                                    url = url.concat("?fns_sort=").concat(URLEncoder.encode(fns_sort, "UTF-8"));
                                } else {
                                    url = url.concat("&fns_sort=").concat(URLEncoder.encode(fns_sort, "UTF-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        Uri checkUri3 = Uri.parse(url);
                        try {
                            if (checkUri3.getQueryParameterNames().size() == 0) {
                                url = url.concat("?searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            } else {
                                url = url.concat("&searchQuery=").concat(URLEncoder.encode(jsonObject != null && jsonObject.has("searchQuery") ? jsonObject.getString("searchQuery") : "", "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The search payload, jsondata plus searchQuery, is also sent as the
                        // request body.
                        TwigmeAPI.fetch(getContext(), url, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult callResult) {
                                try {
                                    // Results are parsed as a same-page search, so the adapter is
                                    // cleared and the menu is rebuilt from the search response.
                                    initializeCards(callResult.getResponseText(), true, false, true);
                                    Utils.hideKeyboard(getActivity());
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).expandToolBar(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                progress_spinner.setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult callResult) {
                                progress_spinner.setVisibility(View.GONE);
                                Utils.showToast(getContext(), "" + callResult.getFailureMessage());
                            }
                        });

                    }

                }
            };

            try {
                // The field is cleared before the listener below is added, and so is the default
                // text, so neither triggers a search while this setup runs.
                txt_search.setText("");
                txt_search.setFirstTimeTopLevelSearch(true);
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard's search action is consumed. The query itself is sent
                        // by the TextWatcher's debounce.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                            handled = true;

                        return handled;
                    }
                });
                if (searchFilterSortModel.getSearchModel().getHint() != null)
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                if (searchFilterSortModel.getSearchModel().getDefaultText() != null)
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());

                txt_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any edit shows a close icon on the right, and tapping it empties the
                        // field, which in turn runs the cleared-query path below.
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                            @Override
                            public void onClick(DrawablePosition target) {
                                switch (target) {
                                    case RIGHT:
                                        txt_search.setText("");
                                        break;
                                }
                            }
                        });
                        final String query = s.toString();
                        // Each keystroke cancels the pending search before another may be posted.
                        // Typing "abc" quickly gives one search, 1000 ms after the "c".
                        timeoutHandler.removeCallbacks(typingTimeout);
                        if (searchFilterSortModel.getSearchModel().isInAppSearch()) {
                            // Clearing an in-app query rebuilds the full list from cardsJsonMain.
                            // Static tab pages use the indexed parser, the same choice
                            // onCreateView makes.
                            if (query.trim().length() == 0) {
                                if (isSearchResult) {
                                    if (tabPageNumber != -1 && fetchAfterLoadUrl == null) {
                                        initializeCards(cardsJsonMain, true, false, tabPageNumber, false);
                                    } else {
                                        initializeCards(cardsJsonMain, true, false, false);
                                    }
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            } else {
                                try {
                                    jsonObject = new JSONObject();
                                    jsonObject.put("searchQuery", query);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                if (!isTyping) {
                                    isTyping = true;
                                }
                            }
                        } else {
                            // Remote searches need at least two non-blank characters: "a" sends
                            // nothing, "ab" schedules a search. Only a fully empty query restores
                            // the list.
                            if (query.trim().length() > 1) {
                                try {
                                    if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                                        jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                    } else {
                                        jsonObject = new JSONObject();
                                    }
                                    jsonObject.put("searchQuery", query);
                                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                                    if (!isTyping) {
                                        isTyping = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isTyping = false;
                                if (query.trim().length() == 0 && isSearchResult) {
                                    // This branch uses the plain list parser only when
                                    // tabPageNumber is -1.
                                    if (tabPageNumber == -1) {
                                        initializeCards(cardsJsonMain, true, false, false);
                                    } else {
                                        initializeCards(cardsJsonMain, true, false, tabPageNumber, false);
                                    }
                                    isSearchResult = false;
                                    Utils.hideKeyboard(getActivity());
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

            } catch (Exception e) {
                // Setup errors are only logged, which can leave the field partly wired.
                Log.e("TwigMe", "JSON syntax error");
            }
            // Inside MainActivity, the bar takes the toolbar's background colour at setup time.
            if (getActivity() instanceof MainActivity) {
                setSearchFilterSortBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
            }
        } else {
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    /**
     * Passes a tapped suggestion's request to the host, which does the fetch.
     */
    public void showResultOnSuggestionClick(SearchSuggestionModel searchSuggestionModel) {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).fetchSearchFilterSortData(searchSuggestionModel.getUrl(), searchSuggestionModel.getMethod(), searchSuggestionModel.getJsondata(), true, true);
    }

    /**
     * Paints the bar with the given colour and tints the filter icon white on dark colours and
     * dark gray on light ones, as judged by Utils.isColorDark. Without search settings it does
     * nothing.
     */
    public void setSearchFilterSortBackgroundColor(int color) {
        if (searchFilterSortModel != null) {
            laySearchFilterSort.setBackgroundColor(color);

            if (Utils.isColorDark(color)) {
                Drawable drawable = Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE);
                btnFilterAndSort.setBackground(drawable);
            } else {
                Drawable drawable = Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY);
                btnFilterAndSort.setBackground(drawable);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reattaching the adapter rebinds every card for the new configuration. The first fully
        // visible position is captured before that and scrolled back to afterwards.
        // GridLayoutManager extends LinearLayoutManager, so the cast holds.
        if (cardAdapter != null) {
            final int currentPosition = ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            cardsRecyclerView.setAdapter(cardAdapter);
            ((LinearLayoutManager) cardsRecyclerView.getLayoutManager()).scrollToPosition(currentPosition);
        }
    }

    /**
     * Compares the trimmed title ignoring case: with isContains false it must equal the given
     * text, with it true it only has to contain it. For example, " New " equals "new", and
     * "Project Config" contains "config". Null cards and null titles give false.
     */
    private boolean checkTitleOnCard(CardModel cardModel, String title, boolean isContains) {
        if (cardModel != null && !isContains && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().equals(title.toLowerCase())) {
            return true;
        } else if (cardModel != null && isContains && cardModel.getTitle() != null && cardModel.getTitle().trim().toLowerCase().contains(title.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Adds an always-visible, white-tinted icon item that uses the card's list index as its id.
     * The click runs the card's first action whose callOnCardClick is "1". If there is none, it
     * falls back to a FETCH of the card's ct URL, method and JSON. Cards with neither get an item
     * with no listener, and cards without actions get no item.
     */
    private void addMenuFromCardOnTopBar(CardModel card, int menuId, int icon) {
        if (card == null || card.getInputWidgetDataSources() == null)
            return;
        MenuItem menuItem = menu.add(0, menuId, 0, card.getTitle());
        Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), icon, null));
        DrawableCompat.setTint(drawable, Color.WHITE);
        menuItem.setIcon(drawable);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        boolean actionAssigned = false;
        for (InputWidgetDataSource inputWidgetDataSource : card.getInputWidgetDataSources()) {
            if (inputWidgetDataSource.getCallOnCardClick().equals("1")) {
                menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
                actionAssigned = true;
                break;
            }
        }
        if (!actionAssigned && card.getCtUrl() != null) {
            InputWidgetDataSource inputWidgetDataSource = new InputWidgetDataSource();
            inputWidgetDataSource.setActionType("FETCH");
            inputWidgetDataSource.setActionUrl(card.getCtUrl());
            inputWidgetDataSource.setMethod(card.getCtMethod());
            inputWidgetDataSource.setData(card.getCtJsonData());
            menuItem.setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), inputWidgetDataSource));
        }
    }

    public boolean isDataLoadedInsideList() {
        return dataLoadedInsideList;
    }

    public void setDataLoadedInsideList(boolean dataLoadedInsideList) {
        this.dataLoadedInsideList = dataLoadedInsideList;
    }

    /**
     * Sets the bottom padding from dp, leaving the other sides unchanged. For example, 56 at
     * density 2 gives 112 px.
     */
    public void addBottomMarginToCardListView(int margin) {
        cardsRecyclerView.setPadding(cardsRecyclerView.getPaddingLeft(), cardsRecyclerView.getPaddingTop(), cardsRecyclerView.getPaddingRight(), (int) (margin * Utils.getPixelDensity(getContext())));
    }


    Handler projectsCachedTimeoutHandler = new Handler();
    Runnable projectCachedProgressTimeOut = null;
    /**
     * Polling interval in milliseconds for the project-caching percentage, after a first check 100
     * ms after start.
     */
    long projectCachedCheckedAfter = 2000;

    /**
     * Shows the percentage on the host toolbar and polls the cache database for the rows of
     * projectIds. It counts all rows and fetched rows per project and then sums them. For two
     * projects with 4 rows each and 5 fetched, integer division gives 5*100/8 = 62. Polling stops
     * at 100 percent, or when no rows or no result come back. Any earlier poller is stopped first.
     */
    public void showNumberOfProjectsCachedPercentageOnTopBar() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getToolbarHeaderView().setVisibilityOfTxtToolBarProgressPercentage(true);
            stopCheckingProjectCachedPercentage();
            projectCachedProgressTimeOut = new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        OfflineStoreProjectTaskFormDbHelper offlineStoreProjectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(getContext());
                        offlineStoreProjectTaskFormDbHelper.open();
                        // Project IDs are passed as one string joined by ", ".
                        ArrayList<ProjectProgressFetchedModel> projectProgressFetchedModels = offlineStoreProjectTaskFormDbHelper.getProjectFetchProgress(TextUtils.join(", ", projectIds));
                        offlineStoreProjectTaskFormDbHelper.close();
                        if (projectProgressFetchedModels != null) {
                            Map<String, ProjectProgressFetchedModel> projectCachedProgressFetchedModels = new HashMap<>();
                            for (ProjectProgressFetchedModel projectProgressFetchedModel : projectProgressFetchedModels) {
                                if (projectCachedProgressFetchedModels.get(projectProgressFetchedModel.getProjectId()) == null) {
                                    ProjectProgressFetchedModel projectProgressFetchedModel2 = new ProjectProgressFetchedModel();
                                    projectCachedProgressFetchedModels.put(projectProgressFetchedModel.getProjectId(), projectProgressFetchedModel2);
                                }
                                ProjectProgressFetchedModel projectProgressFetchedModel1 = projectCachedProgressFetchedModels.get(projectProgressFetchedModel.getProjectId());
                                projectProgressFetchedModel1.setTotal(projectProgressFetchedModel1.getTotal() + 1);
                                if (projectProgressFetchedModel.getIsResponseFetched() == 1) {
                                    projectProgressFetchedModel1.setFetched(projectProgressFetchedModel1.getFetched() + 1);
                                }
                                // Task counts are summed per project, but only the total and
                                // fetched counts feed the percentage.
                                projectProgressFetchedModel1.setTasksCount(projectProgressFetchedModel1.getTasksCount() + projectProgressFetchedModel.getTasksCount());
                            }
                            int count = 0, count2 = 0;
                            for (Map.Entry<String, ProjectProgressFetchedModel> entry : projectCachedProgressFetchedModels.entrySet()) {
                                ProjectProgressFetchedModel projectProgressFetchedModel1 = entry.getValue();
                                count = count + projectProgressFetchedModel1.getTotal();
                                count2 = count2 + projectProgressFetchedModel1.getFetched();
                            }
                            if (count > 0) {
                                int finalPercentage = count2 * 100 / count;
                                ((MainActivity) getActivity()).getToolbarHeaderView().setTxtToolBarProgressPercentage(finalPercentage);
                                if (finalPercentage == 100) {
                                    projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                                } else {
                                    projectsCachedTimeoutHandler.postDelayed(projectCachedProgressTimeOut, projectCachedCheckedAfter);
                                }
                            } else {
                                projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                            }
                        } else {
                            projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
                        }
                    }
                }
            };
            projectsCachedTimeoutHandler.postDelayed(projectCachedProgressTimeOut, 100);
        }
    }

    /**
     * Cancels the next scheduled progress check. A check that is already running can still post
     * its own follow-up.
     */
    public void stopCheckingProjectCachedPercentage() {
        if (projectsCachedTimeoutHandler != null) {
            projectsCachedTimeoutHandler.removeCallbacks(projectCachedProgressTimeOut);
        }
    }

    /**
     * Builds the synthetic my-tasks tabs. "Deal" gives Open, On Hold, Accepted and Rejected, and
     * any other value gives Upcoming Pitches, Feedback Pending and Feedback Given. Each tab URL is
     * pageContextURL with "page=", an encoded status filter and the user context. Every label also
     * serves as its value except Open, whose value is "activeTask".
     */
    private ArrayList<HorizontalTopFilterModel> getDealsPitchFilters(String filter) {

        String userContextURl = "";
        if (getActivity() instanceof MainActivity) {
            userContextURl = "&".concat(Utils.makeUserContextUrlParameter(((MainActivity) getActivity()).getCurrentSelectedContextData()));
        }

        ArrayList<HorizontalTopFilterModel> modelList = new ArrayList<>();
        String startFilterSeparator = "?";
        // As in the myProjects tabs, "?" is used when the base URL has no query yet and "&" when
        // it has one. The user-context part always starts with "&".
        if (Uri.parse(pageContextURL).getQueryParameterNames().size() > 0) {
            startFilterSeparator = "&";
        }

        if (filter.equals("Deal")) {
            HorizontalTopFilterModel horizontalTopFilterModel1 = new HorizontalTopFilterModel();
            horizontalTopFilterModel1.setLabel(OPEN_TASK);
            horizontalTopFilterModel1.setValue("activeTask");
            horizontalTopFilterModel1.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\"]}").concat(userContextURl)));
            horizontalTopFilterModel1.setMethod("GET");
            modelList.add(horizontalTopFilterModel1);

            HorizontalTopFilterModel horizontalTopFilterModel2 = new HorizontalTopFilterModel();
            horizontalTopFilterModel2.setLabel(ON_HOLD_TASK);
            horizontalTopFilterModel2.setValue(ON_HOLD_TASK);
            horizontalTopFilterModel2.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"On hold\"]}").concat(userContextURl)));
            horizontalTopFilterModel2.setMethod("GET");
            modelList.add(horizontalTopFilterModel2);

            HorizontalTopFilterModel horizontalTopFilterModel4 = new HorizontalTopFilterModel();
            horizontalTopFilterModel4.setLabel(ACCEPTED_TASK);
            horizontalTopFilterModel4.setValue(ACCEPTED_TASK);
            horizontalTopFilterModel4.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}").concat(userContextURl)));
            horizontalTopFilterModel4.setMethod("GET");
            modelList.add(horizontalTopFilterModel4);

            HorizontalTopFilterModel horizontalTopFilterModel5 = new HorizontalTopFilterModel();
            horizontalTopFilterModel5.setLabel(REJECTED_TASK);
            horizontalTopFilterModel5.setValue(REJECTED_TASK);
            horizontalTopFilterModel5.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Skipped\"]}").concat(userContextURl)));
            horizontalTopFilterModel5.setMethod("GET");
            modelList.add(horizontalTopFilterModel5);
        } else {
            HorizontalTopFilterModel horizontalTopFilterModel1 = new HorizontalTopFilterModel();
            horizontalTopFilterModel1.setLabel(UPCOMING_PITCHES_TASK);
            horizontalTopFilterModel1.setValue(UPCOMING_PITCHES_TASK);
            horizontalTopFilterModel1.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Assigned\"]}").concat(userContextURl)));
            horizontalTopFilterModel1.setMethod("GET");
            modelList.add(horizontalTopFilterModel1);


            HorizontalTopFilterModel horizontalTopFilterModel2 = new HorizontalTopFilterModel();
            horizontalTopFilterModel2.setLabel(FEEDBACK_PENDING_TASK);
            horizontalTopFilterModel2.setValue(FEEDBACK_PENDING_TASK);
            horizontalTopFilterModel2.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Escalated\",\"Delayed\",\"Active\",\"On hold\"]}").concat(userContextURl)));
            horizontalTopFilterModel2.setMethod("GET");
            modelList.add(horizontalTopFilterModel2);

            HorizontalTopFilterModel horizontalTopFilterModel3 = new HorizontalTopFilterModel();
            horizontalTopFilterModel3.setLabel(FEEDBACK_GIVEN_TASK);
            horizontalTopFilterModel3.setValue(FEEDBACK_GIVEN_TASK);
            horizontalTopFilterModel3.setUrl(pageContextURL.concat(startFilterSeparator).concat("page=").concat(Utils.URLEncodeString("{\"status\":[\"Completed\",\"Locked\"]}").concat(userContextURl)));
            horizontalTopFilterModel3.setMethod("GET");
            modelList.add(horizontalTopFilterModel3);
        }

        return modelList;
    }

    /**
     * Set for each parse in initializeCards and read by the progress poller.
     */
    ArrayList<String> projectIds;
    /**
     * Tab labels and values used by the synthetic deal and pitch tabs. noResultFoundVisibility and
     * setOnClickActionForCompletedTaskListCard compare the selected tab's value against these same
     * strings.
     */
    private String OPEN_TASK = "Open";
    private String ON_HOLD_TASK = "On Hold";
    private String REJECTED_TASK = "Rejected";
    private String ACCEPTED_TASK = "Accepted";
    private String UPCOMING_PITCHES_TASK = "Upcoming Pitches";
    private String FEEDBACK_PENDING_TASK = "Feedback Pending";
    private String FEEDBACK_GIVEN_TASK = "Feedback Given";
}
