package me.twig.twigme.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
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
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.services.wifiscan.WifiScanAlarmReceiver;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    private AHBottomNavigation bottomBar;

    LinearLayout layNoInternetConnection;

    EditText searchEt;


    /**
     * Navigation depth, used as the key into every per-level map below. It is static, so it is
     * shared by all instances and kept until the process ends.
     */
    private static int currentLevel;

    private static String currentUrl = Constants.DASHBOARD_URL;


    private static String currentMethod = "GET";

    private static String currentJsonData = null;


    /**
     * Each map is keyed by level. An entry describes the screen shown at that depth, and it is
     * read again when the user navigates back to it.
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

    private boolean isDashBoard = false;

    private boolean expandBusinessToolbar = false;

    private Spinner spinner_context;

    private ToolBarThemeDataSource[] toolBarTheme;

    HeaderView toolbarHeaderView;

    HeaderView floatHeaderView;

    WifiScanAlarmReceiver wifiScanAlarmReceiver = new WifiScanAlarmReceiver();

    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;



    /**
     * Rebuilds title, context spinner, floating menu, bottom bar and toolbar theme from the
     * per-level maps for currentLevel. The caller must already have moved currentLevel to the
     * level being returned to.
     */
    private void backPressChangeScreen(boolean isFromSpinner) {
        String title = levelTitle.get(currentLevel);
        String subtitle = levelSubitle.get(currentLevel);

        setContextBar(levelContextData.get(currentLevel));
        // The saved spinner index is kept as a string. It is applied only when it is present and
        // non-empty, and Integer.parseInt throws if it is not a plain integer.
        if (levelContextSelectedIndexData.get(currentLevel) != null && (levelContextSelectedIndexData.get(currentLevel) != null && levelContextSelectedIndexData.get(currentLevel).length() != 0)) {
            spinner_context.setSelection(Integer.parseInt(levelContextSelectedIndexData.get(currentLevel)));
        }

        // Unboxing these Boolean entries throws if currentLevel has no entry, so every level that
        // can be returned to must have both stored.
        isDashBoard = levelDashBoard.get(currentLevel);
        expandBusinessToolbar = levelBusinessExpandToolbar.get(currentLevel);

        setPageTitle(title);
        setPageSubtitle(subtitle);

        HeaderViewBackGroundColor(toolbarHeaderView, false);
        HeaderViewBackGroundColor(floatHeaderView, false);


        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Returning from a card or a non-month calendar view leaves the bottom bar and floating
        // buttons as they were instead of regenerating them.
        boolean fromList = false;
        if (currentFrag instanceof CardFragment) {
            fromList = true;
        } else if (currentFrag instanceof CalendarFragment) {

            int viewType = ((CalendarFragment) currentFrag).getViewType();
            if (viewType != CalendarFragment.MONTH_VIEW) {
                fromList = true;
            }
        }

        checkDataHasFAM(levelFloatingActionButtonData.get(currentLevel));

        checkDataHasBottomBar(levelBottomBarData.get(currentLevel));

        boolean floatingButtonsEmpty = false;

        boolean bottomBarEmpty = false;

        if (!fromList) {

            floatingButtonsEmpty = checkFloatingButtonData(true);
            bottomBarEmpty = checkBottomBar(true);

            clearBottomBarVariables(bottomBarEmpty, floatingButtonsEmpty);

            if (!floatingButtonsEmpty) {
                generateBottomBarShowMoreFloatingButtons(levelFloatingActionButtonData.get(currentLevel));
            }

            if (!bottomBarEmpty) {
                generateBottomBarDynamicButtons(levelBottomBarData.get(currentLevel));
            }

        }

        if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel))
            enableSwipeToRefresh(swipeToRefresh.get(currentLevel));

        // popBackStack only queues the pop. executePendingTransactions applies it now, so the back
        // stack count and findFragmentById below already see the fragment being returned to.
        if (isFromSpinner) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();
        }

        dismissSnackBar(true);

        // An empty back stack means there is no level left to show, so the dashboard is loaded
        // from scratch.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            refresh(Constants.DASHBOARD_URL, "GET", false, false);

        } else {

            String loadOrgZviceID = getCurrentOrgZviceIDFromFragment();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

            // With nothing to build for the bottom bar, only the notification badge is refreshed,
            // per business when an org id is known.
            if ((bottomBarEmpty && floatingButtonsEmpty) || fromList) {
                if (loadOrgZviceID != null) {
                    updateBusinessNotificationCount(loadOrgZviceID);
                } else {
                    updateNotificationCount(true);
                }
            } else {
                createAndHandleBottomBar(loadOrgZviceID);

            }


            getToolbarHeaderView().setVisibilityOfTxtToolBarProgressPercentage(false);


            String bgImgUrl = null;
            String toolbarbgimgurl = null;
            String toolBarThemeData = null;
            if (fragment instanceof CardsListFragment) {

                bgImgUrl = ((CardsListFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CardsListFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CardsListFragment) fragment).toolBarThemeData;

                checkAndShowProgressBarOnTopBar();

            } else if (fragment instanceof CardsGridFragment) {

                bgImgUrl = ((CardsGridFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CardsGridFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CardsGridFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof CardsChatFragment) {

                bgImgUrl = ((CardsChatFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CardsChatFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CardsChatFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof CalendarFragment) {

                bgImgUrl = ((CalendarFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CalendarFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CalendarFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof CardFragment) {

                bgImgUrl = ((CardFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CardFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CardFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof CustomizeCardsListFragment) {

                bgImgUrl = ((CustomizeCardsListFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((CustomizeCardsListFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((CustomizeCardsListFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof NoResultsFoundFragment) {

                bgImgUrl = ((NoResultsFoundFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((NoResultsFoundFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = ((NoResultsFoundFragment) fragment).toolBarThemeData;

            } else if (fragment instanceof TableReportPagerFragment) {

                bgImgUrl = ((TableReportPagerFragment) fragment).bgImgUrl;
                toolbarbgimgurl = ((TableReportPagerFragment) fragment).toolbarbgimgurl;
                toolBarThemeData = null;

            } else if (fragment instanceof CardNotificationsGroupFragment) {

                setPageSubtitle(getString(R.string.bottom_bar_notification));
            }

            extractColorFromBgImage(bgImgUrl);

            // Cleared first so a fragment with no theme data does not keep the theme of the level
            // it replaced.
            toolBarTheme = null;
            if (toolBarThemeData != null) {
                generateToolbarThemeData(toolBarThemeData);
            }

            setToolbarBackGroundFromBgImage(toolbarbgimgurl);

            // The notification group always shows a collapsed toolbar, whatever the level asked
            // for.
            if (fragment instanceof CardNotificationsGroupFragment) {
                expandToolBar(false);
            } else {
                expandToolBar(expandBusinessToolbar);
            }

            toolBarTheme = null;
            if (toolBarThemeData != null) {
                generateToolbarThemeData(toolBarThemeData);
            }

            if (currentUrl == Constants.TWIGME_DASHBOARD_URL) {
                setDefaultToolBarBackGroundColor(true);
            }

            if (!isDashBoard) {
                if (fragment instanceof CardNotificationsGroupFragment) {
                    expandToolBar(false);

                    // groupType decides whether the notification group may be swiped to refresh.
                    boolean swipeToRefresh = ((CardNotificationsGroupFragment) fragment).groupType;
                    if (swipeToRefresh) {
                        enableSwipeToRefresh(true);
                    } else {
                        enableSwipeToRefresh(false);
                    }
                }
            }

            // A level flagged for refresh reloads once on return and the flag is then cleared.
            // Level 0 is never reloaded here, and a level with no flag skips both branches.
            if (refreshLevel.get(currentLevel) != null) {
                if (currentLevel > 0 && refreshLevel.get(currentLevel)) {
                    refresh(currentUrl, currentMethod, currentJsonData, true, false);
                    refreshLevel.put(currentLevel, false);
                } else {

                    if (fragment instanceof CardNotificationsGroupFragment) {

                        if (isBottomBarWithHomeAndNotification) {
                            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_notifications_position), false);
                        }

                    } else {

                        checkAndActivateBottomBarButton(null, loadOrgZviceID);
                    }
                }
            }

        }

    }


    /**
     * With one entry or none left, going back closes the activity instead of popping. Otherwise
     * the request state for the lower level is restored before the pop, so it matches the fragment
     * shown.
     */
    public void backAndDoNotRefresh() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            currentLevel = currentLevel - 1;
            currentUrl = url.get(currentLevel);
            currentMethod = method.get(currentLevel);
            currentJsonData = jsonData.get(currentLevel);

            String title = levelTitle.get(currentLevel);

            String subtitle = levelSubitle.get(currentLevel);

            setPageTitle(title);
            setPageSubtitle(subtitle);

            if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel))
                enableSwipeToRefresh(swipeToRefresh.get(currentLevel));

            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().executePendingTransactions();

            getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

    }

    /**
     * No back stack check here, so callers must only use this when a level exists below, meaning
     * currentLevel is at least 1.
     */
    public void backAndRefresh() {
        currentLevel = currentLevel - 1;
        currentUrl = url.get(currentLevel);
        currentMethod = method.get(currentLevel);
        currentJsonData = jsonData.get(currentLevel);

        String title = levelTitle.get(currentLevel);

        String subtitle = levelSubitle.get(currentLevel);

        setPageTitle(title);
        setPageSubtitle(subtitle);

        if (swipeToRefresh != null && swipeToRefresh.containsKey(currentLevel))
            enableSwipeToRefresh(swipeToRefresh.get(currentLevel));

        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().executePendingTransactions();

        refresh(currentUrl, currentMethod, currentJsonData, true, false);
        refreshLevel.put(currentLevel, false);
    }



    /**
     * With the flag set in a business workflow, table reports that ask for it are removed one by
     * one. Each pop moves currentLevel down with it, and the first report that stays is reloaded.
     * If the top fragment is not a table report, this branch reloads nothing.
     */
    public void refreshCards(boolean checkIsOnRefreshClearFragmnetAndThenRefresh) {
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS && checkIsOnRefreshClearFragmnetAndThenRefresh) {

            boolean refreshAndExit = true;

            // Pop table reports that ask to be removed on refresh, then refresh the first one that stays
            while (refreshAndExit) {

                Fragment prevfragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

                if (prevfragment instanceof TableReportPagerFragment) {

                    boolean result = ((TableReportPagerFragment) prevfragment).isOnRefreshRemoveTillTopAndThenRefresh();

                    if (result) {
                        // Synchronous pop, so the next findFragmentById in the loop sees the new
                        // top fragment.
                        getSupportFragmentManager().popBackStackImmediate();

                        currentLevel = currentLevel - 1;
                        currentUrl = url.get(currentLevel);
                        currentMethod = method.get(currentLevel);
                        currentJsonData = jsonData.get(currentLevel);

                    } else {
                        refresh(currentUrl, currentMethod, currentJsonData, true, false);

                        refreshAndExit = false;
                    }

                } else {
                    refreshAndExit = false;
                }
            }

        } else {
            refresh(currentUrl, currentMethod, currentJsonData, true, false);
        }

    }



    public void backgroundScanServiceSetup() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        boolean isServiceEnabled = sharedPreferences.getBoolean("wifiBackgroundScanService", false);
        // Stored as a string with a default of "5". A non-numeric value makes parseInt throw
        // before the alarm is set or cancelled.
        String serviceInterval = sharedPreferences.getString("wifiBackgroundScanServiceFrequency", "5");

        int interval = Integer.parseInt(serviceInterval);

        // The alarm is set or cancelled on every call, so the receiver always follows the current
        // preference.
        if (isServiceEnabled) {

            wifiScanAlarmReceiver.setAlarm(MainActivity.this, interval);

        } else {

            wifiScanAlarmReceiver.cancelAlarm(MainActivity.this);

        }
    }



    public void cameraScanSetup() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        sharedPreferences.getBoolean("useFrontCameraAlways", false);


    }

    private void applyUserSettings(Intent intent) {

        // A missing extra is treated like a false value. A language change restarts the app, and
        // anything else re-applies the scan settings.
        if (intent != null && intent.hasExtra("languageChanged")) {

            boolean isLanguageChanged = intent.getBooleanExtra("languageChanged", false);

            if (isLanguageChanged) {

                relaunch(this);

            } else {

                backgroundScanServiceSetup();
                cameraScanSetup();
            }

        } else {

            backgroundScanServiceSetup();
            cameraScanSetup();

        }
    }


    /**
     * CLEAR_TASK together with NEW_TASK replaces the whole task with a fresh MainActivity opened
     * on the dashboard.
     */
    public void relaunch(Activity activity) {

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("url", Constants.DASHBOARD_URL);
        intent.putExtra("method", "GET");
        intent.putExtra("loginrequired", false);
        intent.putExtra("jsondata", "");
        activity.startActivity(intent);
        // Ends the process, so static state such as currentLevel and currentUrl starts over in the
        // relaunched activity.
        Runtime.getRuntime().exit(0);

        activity.finish();

    }

    private void setLayNoInternetConnectionVisibility(boolean isNetworkError) {

        // The offline view hides the search field. Returning online does not show the search field
        // again.
        if (isNetworkError) {

            layNoInternetConnection.setVisibility(View.VISIBLE);

            searchEt.setVisibility(View.GONE);

            HeaderViewBackGroundColor(floatHeaderView, false);

        } else {

            layNoInternetConnection.setVisibility(View.GONE);

        }
    }

}
