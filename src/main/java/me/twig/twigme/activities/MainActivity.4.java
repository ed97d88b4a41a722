package me.twig.twigme.activities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.helpers.RecentlySearchedDbHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.models.MyBusinessListModel;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    HeaderView floatHeaderView;
    HeaderView toolbarHeaderView;
    Toolbar toolbar;
    RelativeLayout overlayHelpScreen;
    private Spinner spinner_context;
    private LinearLayout lay_context;
    private boolean contextIsLoaded = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    boolean showSidebarMenu = true;
    boolean showFloatingActionMenu = true;

    /**
     * These are static, so the navigation state is shared by all instances and outlives a
     * recreated activity for as long as the process lives. currentLevel starts at 0.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;
    private static int currentLevel;
    boolean isRefreshing = false;
    private boolean isDashBoard = false;
    private boolean expandBusinessToolbar = false;

    private TransparentProgressDialog transparentProgressDialog;
    /**
     * Per-level state is keyed by navigation level. The entry for level n describes the screen at
     * that depth and is read back when the user returns to it.
     */
    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, String> levelSubitle = new HashMap<>();
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<>();
    private HashMap<Integer, Boolean> swipeToRefresh = new HashMap<>();
    private HashMap<Integer, String> levelContextData = new HashMap<>();
    private HashMap<Integer, String> levelContextSelectedIndexData = new HashMap<>();
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<>();
    private HashMap<Integer, String> levelBottomBarData = new HashMap<>();
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<>();
    private HashMap<Integer, Boolean> levelBusinessExpandToolbar = new HashMap<>();
    private ToolBarThemeDataSource[] toolBarTheme;

    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    private String[] searchSuggestions;
    private RecentlySearchedDbHelper recentlySearchedDbHelper;
    final ArrayList<String> recentTagIDs = new ArrayList<>();

    /**
     * Restores the toolbar, context bar, floating menu, bottom bar and theme for currentLevel from
     * the per-level maps and the fragment now on screen.
     */
    private void showCurrentFragmentData() {
        checkAndRemoveNotificationGroupFragment();

        // A level with no dashboard flag recorded has no stored state to restore, so the whole
        // back stack is popped and the dashboard is reloaded. Returning here also keeps the
        // unboxing of levelDashBoard below from hitting a null.
        if( levelDashBoard.get(currentLevel ) == null ) {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            while (backStackCount > 0) {
                getSupportFragmentManager().popBackStackImmediate();
                backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            }
            refresh(Constants.DASHBOARD_URL, "GET", false, false);
            return;
        }

        isDashBoard = levelDashBoard.get(currentLevel);
        expandBusinessToolbar = levelBusinessExpandToolbar.get(currentLevel);
        if( ! isDashBoard ) {
            expandToolBar(expandBusinessToolbar);
        }

        String title = levelTitle.get(currentLevel);
        String subtitle = levelSubitle.get(currentLevel);

        setPageTitle(title);
        setPageSubtitle(subtitle);

        if(Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            if(getOtherTitle() != null) {
                setPageTitle(getOtherTitle());
                setPageSubtitle(null);
            }
        }

        setContextBar(levelContextData.get(currentLevel));

        // The selected index is stored as a decimal string. Null or empty means the spinner
        // selection is left alone.
        if(levelContextSelectedIndexData.get(currentLevel) != null && levelContextSelectedIndexData.get(currentLevel).length() != 0) {
            spinner_context.setSelection(Integer.parseInt(levelContextSelectedIndexData.get(currentLevel)));
        }

        HeaderViewBackGroundColor(toolbarHeaderView, false);
        HeaderViewBackGroundColor(floatHeaderView, false);

        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        checkDataHasFAM(levelFloatingActionButtonData.get(currentLevel));
        checkDataHasBottomBar(levelBottomBarData.get(currentLevel));

        boolean show_last_fab = checkFloatingButtonData(true);
        boolean show_bb = checkBottomBar(true);

        clearBottomBarVariables(show_bb, show_last_fab);

        if(!show_last_fab) {
            generateBottomBarShowMoreFloatingButtons(levelFloatingActionButtonData.get(currentLevel));
        }

        if(!show_bb) {
            generateBottomBarDynamicButtons(levelBottomBarData.get(currentLevel));
        }

        String zviceId = getCurrentOrgZviceIDFromFragment();

        // When both checks return true, no extra buttons were generated, so only the notification
        // count is updated. Otherwise the bottom bar is rebuilt for the current business.
        if(show_bb && show_last_fab) {
            if(zviceId != null) {
                updateBusinessNotificationCount(zviceId);
            } else {
                updateNotificationCount(true);  // call in case of notification shown in a single page
            }
        } else {
            createAndHandleBottomBar(getCurrentOrgZviceIDFromFragment());
        }

        checkAndActivateBottomBarButton(null, zviceId);

        getToolbarHeaderView().setVisibilityOfTxtToolBarProgressPercentage(false);

        String bgImgUrl = null;
        String toolbarbgimgurl = null;
        String toolBarThemeData = null;

        if (fragment instanceof CardsListFragment) {
            CardsListFragment cardsListFragment = (CardsListFragment) fragment;
            bgImgUrl = cardsListFragment.bgImgUrl;
            toolbarbgimgurl = cardsListFragment.toolbarbgimgurl;
            toolBarThemeData = cardsListFragment.toolBarThemeData;

            checkAndShowProgressBarOnTopBar();
        } else if (fragment instanceof CardsGridFragment) {
            CardsGridFragment cardsGridFragment = (CardsGridFragment) fragment;
            bgImgUrl = cardsGridFragment.bgImgUrl;
            toolbarbgimgurl = cardsGridFragment.toolbarbgimgurl;
            toolBarThemeData = cardsGridFragment.toolBarThemeData;
        } else if (fragment instanceof CardsChatFragment) {
            CardsChatFragment cardsChatFragment = (CardsChatFragment) fragment;
            bgImgUrl = cardsChatFragment.bgImgUrl;
            toolbarbgimgurl = cardsChatFragment.toolbarbgimgurl;
            toolBarThemeData = cardsChatFragment.toolBarThemeData;
        } else if (fragment instanceof CalendarFragment) {
            CalendarFragment calendarFragment = (CalendarFragment) fragment;
            bgImgUrl = calendarFragment.bgImgUrl;
            toolbarbgimgurl = calendarFragment.toolbarbgimgurl;
            toolBarThemeData = calendarFragment.toolBarThemeData;
        } else if (fragment instanceof CardFragment) {
            CardFragment cardFragment = (CardFragment) fragment;
            bgImgUrl = cardFragment.bgImgUrl;
            toolbarbgimgurl = cardFragment.toolbarbgimgurl;
            toolBarThemeData = cardFragment.toolBarThemeData;
        } else if (fragment instanceof CustomizeCardsListFragment) {
            CustomizeCardsListFragment customizeCardsListFragment = (CustomizeCardsListFragment) fragment;
            bgImgUrl = customizeCardsListFragment.bgImgUrl;
            toolbarbgimgurl = customizeCardsListFragment.toolbarbgimgurl;
            toolBarThemeData = customizeCardsListFragment.toolBarThemeData;
        } else if (fragment instanceof NoResultsFoundFragment) {
            NoResultsFoundFragment noResultsFoundFragment = (NoResultsFoundFragment) fragment;
            bgImgUrl = noResultsFoundFragment.bgImgUrl;
            toolbarbgimgurl = noResultsFoundFragment.toolbarbgimgurl;
            toolBarThemeData = noResultsFoundFragment.toolBarThemeData;
        } else if (fragment instanceof TableReportPagerFragment) {
            TableReportPagerFragment tableReportPagerFragment = (TableReportPagerFragment) fragment;
            bgImgUrl = tableReportPagerFragment.bgImgUrl;
            toolbarbgimgurl = tableReportPagerFragment.toolbarbgimgurl;
            // This fragment carries no theme data, so the toolbar theme stays cleared.
            toolBarThemeData = null;
        }

        extractColorFromBgImage(bgImgUrl);

        // The theme is reset first, so a level without theme data does not inherit the theme of
        // the screen shown before it.
        toolBarTheme = null;
        if (toolBarThemeData != null) {
            generateToolbarThemeData(toolBarThemeData);
        }

        setToolbarBackGroundFromBgImage(toolbarbgimgurl);

        // The swipe setting changes only when the level has an entry. Otherwise the previous
        // enabled state is kept.
        if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel)) {
            enableSwipeToRefresh(swipeToRefresh.get(currentLevel));
        }

        // The null check must come before the unboxing in the last test. Level 0 is never
        // refreshed here, and the flag is cleared after one refresh, so a marked level reloads
        // only once when it is shown again.
        if (refreshLevel.get(currentLevel) != null && currentLevel > 0 && refreshLevel.get(currentLevel)) {
            this.refresh(currentUrl, currentMethod, currentJsonData, true, false);
            refreshLevel.put(currentLevel, false);
        }
    }

    private void showMyBusiness() {
        String businessList = StoredData.get(MainActivity.this, "businessList");
        if(businessList != null) {
            try {
                // The stored value is a bare JSON array. It is wrapped under "business_list" so
                // Gson can map it onto MyBusinessListModel. An empty list shows no dialog and no
                // toast. A null value, a missing list or a parse failure shows a toast instead.
                org.json.JSONObject businessListJSON = new org.json.JSONObject();
                org.json.JSONArray jsonArray = new org.json.JSONArray(businessList);
                businessListJSON.put("business_list", jsonArray);
                Gson gson = new Gson();
                MyBusinessListModel myBusinessListModel = gson.fromJson(businessListJSON.toString(), MyBusinessListModel.class);
                ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
                if(myBusinessListModel != null && myBusinessListModel.getBusinessList() != null) {
                    for(MyBusinessListModel.MyBusinessList myBusinessList: myBusinessListModel.getBusinessList()) {
                        CustomDialogModel customDialogModel = new CustomDialogModel();
                        customDialogModel.setTitle(myBusinessList.getBusinessName());
                        customDialogModel.setMyBusinessType(true);
                        customDialogModel.setMyBusinessId(myBusinessList.getBusinessDomain());
                        customDialogModel.setMyBusinessLegacyTagId(myBusinessList.getBusinessTagID());
                        customDialogModels.add(customDialogModel);
                    }
                    if(customDialogModels.size() > 0) {
                        showMyBusinessCustomDialog(customDialogModels);
                    }
                } else {
                    Utils.showToast(MainActivity.this, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(MainActivity.this, null);
            }
        } else {
            Utils.showToast(MainActivity.this, null);
        }
    }

    private void gotoTwigMeHome() {
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        // Pops until one back stack entry is left or the current URL is the dashboard, ignoring
        // case. A notification group fragment is popped without changing the level, because only
        // real levels have entries in the per-level maps. Every pass pops one entry, so the loop
        // ends.
        while (fragCount > 1 && currentUrl != null && !currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)) { /// if current url is dashboard stop the loop
            if(!checkAndRemoveNotificationGroupFragment()) {
                // The level, URL, method and JSON data are stepped back together with the pop, so
                // they keep describing the fragment now on top.
                currentLevel--;
                currentUrl = url.get(currentLevel);
                currentMethod = method.get(currentLevel);
                currentJsonData = jsonData.get(currentLevel);
                getSupportFragmentManager().popBackStackImmediate();
            }
            fragCount = getSupportFragmentManager().getBackStackEntryCount();
        }

        // An exact dashboard match just restores that screen. A null or non-dashboard URL reloads
        // the dashboard from scratch.
        if(currentUrl != null && currentUrl.equals(Constants.DASHBOARD_URL)) {
            checkAndRemoveNotificationGroupFragment();
            this.backPressChangeScreen(false);
        } else if(currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)) {

        } else {
            this.refresh(Constants.DASHBOARD_URL, "GET", null, false, false);
        }
    }

    /**
     * Returns true only when a notification group fragment was on top and has been popped. Callers
     * use this to tell whether the level should change.
     */
    public boolean checkAndRemoveNotificationGroupFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof CardNotificationsGroupFragment) {
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return false;
    }

    public boolean checkAndRemoveNoResultFoundFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof NoResultsFoundFragment) {
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return false;
    }

    private void initViews() {

        Intent intent = getIntent();

        mShadowView = findViewById(R.id.shadowView);

        // The empty listener makes the shadow clickable, so it takes the taps meant for views
        // beneath it while the menu is open.
        mShadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        overlayHelpScreen = (RelativeLayout) findViewById(R.id.overlayHelpScreen);

        // Both extras default to true when the intent does not carry them.
        showSidebarMenu = intent.getBooleanExtra("showSidebarMenu", true);

        if(showSidebarMenu) {
            setSidebarMenu(toolbar);
        }

        createAndHandleBottomBar(null);

        showFloatingActionMenu = intent.getBooleanExtra("showFloatingActionMenu", true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setDistanceToTriggerSync(400);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // This guard blocks overlapping refreshes. isRefreshing is reset only in
                    // stopRefresh, not by the 20-second timer below, which only hides the spinner.
                    if(isRefreshing == false) {
                        isRefreshing = true;

                        setRecenTagIds();
                        if(recentTagIDs.size() > 0) {
                            try {
                                // If currentJsonData is null or not a JSON object, the exception
                                // is caught and the refresh goes out with the request data
                                // unchanged.
                                org.json.JSONObject jsonObject = new org.json.JSONObject(currentJsonData);
                                // The old key is removed before the put, so the key holds only the
                                // current list of recent tags.
                                if(jsonObject.has("recentTagIds")) {
                                    jsonObject.remove("recentTagIds");
                                }
                                // add recent tags at end of json
                                jsonObject.put("recentTagIds", new org.json.JSONArray(recentTagIDs));
                                currentJsonData = jsonObject.toString();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                        // The notification group fragment reloads itself, so the spinner is
                        // stopped at once. Other fragments go through refreshCards.
                        if (fragment instanceof CardNotificationsGroupFragment) {
                            CardNotificationsGroupFragment cardNotificationsGroupFragment = (CardNotificationsGroupFragment) fragment;
                            cardNotificationsGroupFragment.initView();
                            stopRefresh();
                        } else {
                            refreshCards(false);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Stop animation after 20 seconds
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 20000); // Delay in millis
                    }
                }
            });
            // Swipe starts off and is switched on per level in showCurrentFragmentData.
            mSwipeRefreshLayout.setEnabled(false);
        }

        lay_context = (LinearLayout) floatHeaderView.findViewById(R.id.lay_context);
        spinner_context = (Spinner) lay_context.findViewById(R.id.spinner_context);
        contextIsLoaded = false;
        setContextBarVisibility(false);

        // Android also calls onItemSelected when the spinner first gets its items. The flag skips
        // the first callback after it is cleared, and a refresh clears it again.
        spinner_context.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(contextIsLoaded) {
                    refreshCards(false);
                    contextIsLoaded = false;
                } else {
                    contextIsLoaded = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        // Not cancelable, so a back press cannot dismiss it while a load is running.
        transparentProgressDialog.setCancelable(false);
    }

    public void stopRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            isRefreshing = false;
        }
    }

    View mShadowView;

    @Override
    public void onMenuExpanded() {
        mShadowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMenuCollapsed() {
        mShadowView.setVisibility(View.GONE);
    }

    public void initDB() {
        recentlyVisitedDbHelper = new RecentlyVisitedDbHelper(this);
        recentlyVisitedDbHelper.open();

        recentlySearchedDbHelper = new RecentlySearchedDbHelper(this);
        recentlySearchedDbHelper.open();

        searchSuggestions = recentlySearchedDbHelper.getAllSearchedQueries().toArray(new String[recentlySearchedDbHelper.getAllSearchedQueries().size()]);

        setRecenTagIds();
    }

    private void setRecenTagIds() {
        // The list is cleared first, so each call mirrors the database without duplicates.
        recentTagIDs.clear();
        for(String tagId : recentlyVisitedDbHelper.getAllTags()) {
            recentTagIDs.add(tagId);
        }
    }

    /**
     * Despite its name, this returns true when the app has run before. The stored key
     * "isFirstTime" becomes true once the language screen has been launched with request code 931.
     * It is written only when that screen is enabled, so with the screen disabled this returns
     * false on every launch.
     */
    private boolean isFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("isFirstTime", false);
        if (!ranBefore && Constants.SHOW_LANGUAGE_SELECTION_SCREEN_FIRST_TIME) {
            startActivityForResult(new Intent(getApplicationContext(), LanguageSettingsActivity.class), 931);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("isFirstTime", true);
            // commit writes synchronously, so the flag is stored before the method returns.
            edit.commit();
        }
        return ranBefore;
    }

    public void initShowHelp() {
        // Create object of SharedPreferences.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Help is shown while the stored value is 0, which is also the default when the key is
        // missing. This method does not update it.
        if (sharedPref.getInt("FIRST_TIME_HELP_SHOWN", 0) == 0) {
            showHelp();
        }
    }

}
