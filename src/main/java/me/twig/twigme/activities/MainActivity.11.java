package me.twig.twigme.activities;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.twig.calendar.WeekViewEvent;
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
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.GanntViewFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    HeaderView toolbarHeaderView;
    HeaderView floatHeaderView;
    private Spinner spinner_context;

    List<ContextModel> contextUserList = new ArrayList<>();
    public HashMap<String, String> current_context_data = new HashMap<String, String>();
    private int contextLastSelectedPosition = 0;
    public HashMap<String, String> current_floating_button_data = new HashMap<String, String>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<String, String>();

    /**
     * These fields are static, so every MainActivity instance shares the current request and
     * level. currentLevel is the key into the per-level maps below.
     */
    private static String currentUrl = Constants.DASHBOARD_URL, currentMethod = "GET", currentJsonData = null;
    private static int currentLevel = 0;
    /**
     * These maps are keyed by navigation level and hold the request and header state of each page,
     * so going back can restore them.
     */
    private HashMap<Integer, String> url = new HashMap<Integer, String>(),
            method = new HashMap<Integer, String>(),
            jsonData = new HashMap<Integer, String>(),
            levelTitle = new HashMap<Integer, String>(),
            levelSubitle = new HashMap<Integer, String>(),
            levelContextData = new HashMap<Integer, String>(),
            levelContextSelectedIndexData = new HashMap<Integer, String>(),
            levelFloatingActionButtonData = new HashMap<Integer, String>(),
            levelBottomBarData = new HashMap<Integer, String>();
    private HashMap<Integer, Boolean> levelDashBoard = new HashMap<Integer, Boolean>(),
            levelBusinessExpandToolbar = new HashMap<Integer, Boolean>();
    private boolean isDashBoard = false, expandBusinessToolbar = false;

    private String businessHomeUrl = null, businessHomeMethod = null, businessHomeJsondata = null;
    private ToolBarThemeDataSource[] toolBarTheme = null;
    Location mLastLocation;

    /**
     * This method renders one server response. It handles back-and-refresh, redirect and
     * on-demand-action responses and returns early for each. Otherwise it records the page state
     * for currentLevel and shows the fragment for pagetype. When samePage is true the fragment
     * already in R.id.fragment is updated in place. When it is false, a new fragment is added on
     * the back stack under the tag "fragment" plus currentLevel.
     */
    public void updateCards(String result, final boolean samePage, final boolean retainAdapter, final int currentTab, final boolean fromRefresh, final UpdateCardsParam param) {
        String cardsJson = result, title = null, subtitle = null, pageContext = null, pageContextUrl = null, pageParentCardId = null, toolBarThemeData = null, bgImgUrl = null, toolbarBgImgUrl = null, orgZviceId = null, businesstagid = null;
        // These defaults apply when the keys are absent: a list page (pagetype 1) with two
        // columns.
        int pagetype = 1, numcolumns = 2;
        boolean showFavPrompt = false;
        try {
            JSONObject mainObj = new JSONObject(cardsJson);
            // back_and_refresh is checked first, so no other field of such a response is read.
            if (mainObj.has("back_and_refresh") && mainObj.getBoolean("back_and_refresh")) {
                backAndRefresh();
                return;
            }

            // This runs before the redirect and on-demand checks, so even responses that return
            // early still update the context bar.
            setContextBar(cardsJson);
            if (mainObj.has("is_redirect") && mainObj.getBoolean("is_redirect")) {
                // The redirect target becomes the dashboard URL only for the first page, when
                // nothing is on the back stack. Deeper redirects leave the home URL unchanged.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Constants.DASHBOARD_URL = mainObj.getString("redirect_url");
                }
                if (mainObj.has("do_not_store_in_history") && mainObj.getBoolean("do_not_store_in_history")) {
                    // redirect_url and redirect_method are required here. If either is absent,
                    // getString throws and the outer catch handles it. This branch goes through
                    // executeAPI, while the other calls refresh and passes the current response
                    // along.
                    executeAPI(mainObj.getString("redirect_url"), mainObj.getString("redirect_method"),
                            mainObj.has("redirect_json_data") ? mainObj.getString("redirect_json_data") : null,
                            null, false, false, false, false);
                } else {
                    refresh(mainObj.getString("redirect_url"), mainObj.getString("redirect_method"),
                            mainObj.has("redirect_json_data") ? mainObj.getString("redirect_json_data") : null,
                            cardsJson, false, false);
                }
                return;
            }
            if (mainObj.has("data")) {
                JSONObject jsonObject = mainObj.getJSONObject("data");
                if (jsonObject.has("ondemand_action")) {
                    // ondemand_action is parsed as an array of actions. If parsing yields null,
                    // the response is rendered as a normal page.
                    InputWidgetDataSource[] header = new Gson().fromJson(jsonObject.getString("ondemand_action"), InputWidgetDataSource[].class);
                    if (header != null) {
                        boolean showInDialog = jsonObject.has("show_in_dialog") ? jsonObject.getBoolean("show_in_dialog") : false;
                        // With at most one action and no show_in_dialog flag, header[0] runs at
                        // once through ActionsListener. Otherwise every action is offered in a
                        // custom dialog.
                        if (!showInDialog && header.length <= 1) {
                            boolean isSavedOffline = false;
                            if (mainObj.has("saveOffline")) {
                                isSavedOffline = mainObj.getBoolean("saveOffline");
                            }
                            int id = 0;
                            if (mainObj.has("cardID")) {
                                try {
                                    // cardID arrives as a string. A value that does not parse as
                                    // an integer leaves id at 0.
                                    id = Integer.parseInt(mainObj.getString("cardID"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            ActionsListener actionsListener = new ActionsListener(getApplicationContext(), MainActivity.this, header[0], false, id, isSavedOffline);
                            actionsListener.performAction(null);
                        } else {
                            generateCustomDialog(header);
                        }
                        // After an on-demand action the page is not re-rendered, and none of the
                        // per-level state below is recorded.
                        return;
                    }
                }
            }

            if (mainObj.has("pagetype")) {
                pagetype = mainObj.getInt("pagetype");
            }

            if (mainObj.has("bgimgurl")) {
                bgImgUrl = mainObj.getString("bgimgurl");
            }

            if (mainObj.has("toolbarbgimgurl")) {
                toolbarBgImgUrl = mainObj.getString("toolbarbgimgurl");
            }

            if (mainObj.has("title")) {
                title = mainObj.getString("title");
            }

            if (mainObj.has("subtitle")) {
                subtitle = mainObj.getString("subtitle");
            }

            if (mainObj.has("numcolumns")) {
                numcolumns = mainObj.getInt("numcolumns");
            }

            if (mainObj.has("pageContext")) {
                pageContext = mainObj.getString("pageContext");
                pageContextUrl = currentUrl;
            }

            // The home target defaults to the dashboard URL with GET and no body. The response may
            // override it only outside business workflow mode.
            businessHomeUrl = Constants.DASHBOARD_URL;
            businessHomeMethod = "GET";
            businessHomeJsondata = null;
            if (!Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                if (mainObj.has("homeurl")) {
                    businessHomeUrl = mainObj.getString("homeurl");
                }
                if (mainObj.has("homemethod")) {
                    businessHomeMethod = mainObj.getString("homemethod");
                }
                if (mainObj.has("homejsondata")) {
                    businessHomeJsondata = mainObj.getString("homejsondata");
                }
            }


            if (mainObj.has("pageParentCardId")) {
                pageParentCardId = mainObj.getString("pageParentCardId");
            }

            if (mainObj.has("orgZviceID")) {
                orgZviceId = mainObj.getString("orgZviceID");
            }

            if (mainObj.has("businesstagid")) {
                businesstagid = mainObj.getString("businesstagid");
            }
            // When both keys are present, businessDomain wins over businesstagid.
            if (mainObj.has("businessDomain")) {
                businesstagid = mainObj.getString("businessDomain");
            }

            // Both branches clear isDashBoard. Only when isDashboard is absent are ShowFavPrompt
            // and ExpandBusinessToolbar read from data and expandToolBar called. When it is
            // present, the toolbar expansion is left as it was.
            if (mainObj.has("isDashboard")) {
                isDashBoard = false;
                expandBusinessToolbar = false;
            } else {
                isDashBoard = false;
                if (mainObj.has("data")) {
                    JSONObject jsonObject = mainObj.getJSONObject("data");
                    showFavPrompt = jsonObject.has("ShowFavPrompt") ? jsonObject.getBoolean("ShowFavPrompt") : false;
                    expandBusinessToolbar = jsonObject.has("ExpandBusinessToolbar") ? jsonObject.getBoolean("ExpandBusinessToolbar") : false;
                } else {
                    expandBusinessToolbar = false;
                }
                expandToolBar(expandBusinessToolbar);
            }
            // The theme is cleared on every response, so a page without toolbar_theme does not
            // inherit the previous page's theme.
            toolBarThemeData = null;
            toolBarTheme = null;
            if (mainObj.has("toolbar_theme")) {
                // The array is wrapped back under its own key, so the JSON handed to
                // generateToolbarThemeData and to the fragments is shaped like
                // {"toolbar_theme":[...]}.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("toolbar_theme", mainObj.getJSONArray("toolbar_theme"));
                toolBarThemeData = jsonObject.toString();
                generateToolbarThemeData(toolBarThemeData);
            }

            // This snapshot of the current level is taken before any fragment change. Returning to
            // this level restores its dashboard flag, toolbar expansion, context selection, title,
            // subtitle, floating-button data and bottom-bar data from these maps.
            levelDashBoard.put(currentLevel, isDashBoard);
            levelBusinessExpandToolbar.put(currentLevel, expandBusinessToolbar);
            contextLastSelectedPosition = spinner_context.getSelectedItemPosition();
            levelContextData.put(currentLevel, current_context_data.toString());
            // An empty string records that no context list exists, rather than storing a spinner
            // position.
            if (contextUserList.size() > 0) {
                levelContextSelectedIndexData.put(currentLevel, String.valueOf(spinner_context.getSelectedItemPosition()));
            } else {
                levelContextSelectedIndexData.put(currentLevel, "");
            }

            resetToolBarProgressPercentage();
            levelTitle.put(currentLevel, title);
            levelSubitle.put(currentLevel, subtitle);

            // For the dashboard URL a fixed title replaces the one in the response. The same URL
            // check later chooses the default toolbar colour over the background image.
            if (currentUrl == Constants.TWIGME_DASHBOARD_URL) {
                setPageTitle(Constants.TWIGME_DASHBOARD_TITLE);
            } else {
                setPageTitle(title);
            }
            setPageSubtitle(subtitle);
            // This runs after the titles above, so in business workflow mode a non-null
            // getOtherTitle always wins and the subtitle is cleared.
            if (Constants.IS_WORKFLOW_TYPE_BUSINESS && getOtherTitle() != null) {
                setPageTitle(getOtherTitle());
                setPageSubtitle(null);
            }
            // Both header views are reset to their default colour before a colour is extracted
            // from the background image.
            HeaderViewBackGroundColor(toolbarHeaderView, false);
            HeaderViewBackGroundColor(floatHeaderView, false);
            floatHeaderView.invalidate();
            extractColorFromBgImage(bgImgUrl);
            if (currentUrl == Constants.TWIGME_DASHBOARD_URL) {
                setDefaultToolBarBackGroundColor(true);
            } else {
                setToolbarBackGroundFromBgImage(toolbarBgImgUrl);
            }
            showFloatHeaderView();
            checkDataHasFAM(cardsJson);
            checkDataHasBottomBar(cardsJson);
            // The floating-button and bottom-bar maps are stored only after checkDataHasFAM and
            // checkDataHasBottomBar have filled them from this response.
            levelFloatingActionButtonData.put(currentLevel, current_floating_button_data.toString());
            levelBottomBarData.put(currentLevel, current_bottom_bar_data.toString());
            // shouldCreateBottomBar holds the result of checkFloatingButtonData, and
            // shouldCreateFloatingBottomBar holds the result of checkBottomBar. The conditions
            // below depend on exactly this pairing.
            boolean shouldCreateBottomBar = checkFloatingButtonData(false);
            boolean shouldCreateFloatingBottomBar = checkBottomBar(false);
            clearBottomBarVariables(shouldCreateFloatingBottomBar, shouldCreateBottomBar);
            // Floating-button data becomes show-more bottom-bar entries only when the
            // floating-button check returned false.
            if (current_floating_button_data.size() > 0 && !shouldCreateBottomBar) {
                generateBottomBarShowMoreFloatingButtons(current_floating_button_data.toString());
            }
            if (current_bottom_bar_data.size() > 0 && !shouldCreateFloatingBottomBar) {
                generateBottomBarDynamicButtons(current_bottom_bar_data.toString());
            }
            // When both checks return true, the bar is kept and only notification counts are
            // refreshed, per business when a business id is known. Otherwise the bottom bar is
            // rebuilt.
            if (shouldCreateFloatingBottomBar && shouldCreateBottomBar) {
                if (businesstagid != null) {
                    updateBusinessNotificationCount(businesstagid);
                } else {
                    updateNotificationCount(true);
                }
            } else {
                createAndHandleBottomBar(businesstagid);
            }
            setPageTitleAction(businessHomeUrl, businessHomeMethod, businessHomeJsondata);
            checkAndActivateBottomBarButton(null, businesstagid);

            // The empty-result screen applies only to new pages, so a same-page refresh keeps its
            // fragment even with no elements. myProjects and myTasks pages and calendar pages
            // (pagetype 8) are always shown, even when empty.
            if (!samePage) {
                if (!(mainObj.has("pageContext") && (mainObj.getString("pageContext").equals("myProjects") || mainObj.getString("pageContext").equals("myTasks"))) && mainObj.has("data")) {
                    JSONObject jsonObject = mainObj.getJSONObject("data");
                    if (jsonObject.has("elements")) {
                        if (jsonObject.get("elements") == null && pagetype != 8) {
                            showNoResultsFound(cardsJson);
                            return;
                        } else {
                            if (jsonObject.getJSONArray("elements").length() == 0 && pagetype != 8) {
                                showNoResultsFound(cardsJson);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", "JSON Exception..." + e.getMessage());
            if(!samePage) {
                showNoResultsFound(cardsJson);
                return;
            }
        }

        // pagetype selects the page fragment. Values not listed here (for example 7, 10 or
        // anything above 14) change nothing after the header updates.
        switch (pagetype) {

            case 1: {
                boolean isWorkflowTaskView = false, isWorkflowTaskSubmissionView = false, isWorkflowTaskSubmissionViewAndShowEditAction = true;
                // Without a param, a page is neither a workflow task view nor a submission view,
                // but the edit action stays enabled.
                if (param != null){
                    isWorkflowTaskView = param.isWorkflowTaskView();
                    isWorkflowTaskSubmissionView = param.isWorkflowTaskSubmissionView();
                    isWorkflowTaskSubmissionViewAndShowEditAction = param.isWorkflowTaskSubmissionViewAndShowEditAction();
                }
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // When the same-page response switches the view type, a list fragment replaces
                    // the current one. A calendar is not removed but hidden through
                    // hideCalendarCard.
                    if ((mainFragment instanceof CardsGridFragment)
                            || (mainFragment instanceof NoResultsFoundFragment)
                            || (mainFragment instanceof CalendarFragment)
                            || (mainFragment instanceof CardNotificationsGroupFragment)
                            || (mainFragment instanceof TableReportPagerFragment)) {
                        // remove the current fragment from fragment manager
                        if (!(mainFragment instanceof CalendarFragment)) {
                            // The removal is committed in its own transaction, separate from the
                            // transaction that adds the new fragment.
                            getSupportFragmentManager().beginTransaction().remove(mainFragment).commit();
                        }
                        CardsListFragment cardsListFragment = new CardsListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("cardsJson", cardsJson);
                        bundle.putBoolean("retainState", retainAdapter);
                        bundle.putBoolean("samePage", false);
                        bundle.putInt("numColumns", numcolumns);
                        bundle.putString("bgimgurl", bgImgUrl);
                        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                        bundle.putString("toolBarThemeData", toolBarThemeData);
                        bundle.putBoolean("showFavPromptOnExit", showFavPrompt);
                        bundle.putString("businesstagid", businesstagid);
                        bundle.putString("orgZviceID", businesstagid);
                        bundle.putString("title", title);
                        // The level is passed as a string and is one below currentLevel.
                        bundle.putString("currentLevel", String.valueOf((currentLevel - 1)));
                        bundle.putBoolean("isWorkflowTaskView", isWorkflowTaskView);
                        bundle.putBoolean("isWorkflowTaskSubmissionView", isWorkflowTaskSubmissionView);
                        bundle.putBoolean("isWorkflowTaskSubmissionViewAndShowEditAction", isWorkflowTaskSubmissionViewAndShowEditAction);
                        if (pageContext != null) {
                            bundle.putString("pageContext", pageContext);
                            bundle.putString("pageContextURL", pageContextUrl);
                        }
                        cardsListFragment.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        hideCalendarCard(transaction);
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.add(R.id.fragment, cardsListFragment, "fragment" + currentLevel);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        hideCalendarCard(getSupportFragmentManager().beginTransaction());
                        CardsListFragment fragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        fragment.horizontalFilterMade = false;
                        if (fromRefresh) {
                            fragment.initializeCards(cardsJson, true, retainAdapter, true);
                        } else {
                            fragment.initializeCards(cardsJson, true, retainAdapter, false);
                        }
                    }
                } else {
                    CardsListFragment cardsListFragment = new CardsListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putInt("numColumns", numcolumns);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                    bundle.putString("toolBarThemeData", toolBarThemeData);
                    bundle.putBoolean("showFavPromptOnExit", showFavPrompt);
                    bundle.putString("businesstagid", businesstagid);
                    bundle.putString("orgZviceID", businesstagid);
                    bundle.putString("title", title);
                    bundle.putString("currentLevel", String.valueOf((currentLevel - 1)));
                    bundle.putBoolean("isWorkflowTaskView", isWorkflowTaskView);
                    bundle.putBoolean("isWorkflowTaskSubmissionView", isWorkflowTaskSubmissionView);
                    bundle.putBoolean("isWorkflowTaskSubmissionViewAndShowEditAction", isWorkflowTaskSubmissionViewAndShowEditAction);
                    if (pageContext != null) {
                        bundle.putString("pageContext", pageContext);
                        bundle.putString("pageContextURL", pageContextUrl);
                    }
                    cardsListFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsListFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }

            break;

            case 2: {
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    // On a same-page update the current fragment must be a CardsPagerFragment. Its
                    // active tab is kept unless param names a tab page other than -1.
                    CardsPagerFragment pagerFragment = (CardsPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    int activeTab = pagerFragment.getActiveTab();
                    if (param != null) {
                        if (param.getTabPageNumber() != -1) {
                            activeTab = param.getTabPageNumber();
                        }
                    }
                    pagerFragment.setupPagerAndTabs(samePage, retainAdapter, cardsJson, bgImgUrl, toolbarBgImgUrl, businesstagid, numcolumns, fromRefresh, activeTab);
                } else {
                    CardsPagerFragment cardsPagerFragment =
                            CardsPagerFragment.createInstance(cardsJson, numcolumns, bgImgUrl, toolbarBgImgUrl, businesstagid, title, this);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsPagerFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }

            break;
            case 3:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    hideCalendarCard(getSupportFragmentManager().beginTransaction());
                    CardsMapFragment cardsMapFragment = (CardsMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // Both map paths read mLastLocation, so a location must be known before a map
                    // page is shown.
                    cardsMapFragment.initMap(cardsJson, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                } else {
                    CardsMapFragment cardsMapFragment = new CardsMapFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putDouble("myLocationLat", mLastLocation.getLatitude());
                    bundle.putDouble("myLocationLong", mLastLocation.getLongitude());
                    cardsMapFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsMapFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }

                break;

            // This page type always adds a new fragment, whatever samePage is.
            case 4: {
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                CustomizeCardsListFragment fragment = new CustomizeCardsListFragment();
                Bundle b = new Bundle();
                b.putString("cardsJson", cardsJson);
                b.putBoolean("retainState", retainAdapter);
                b.putBoolean("samePage", false);
                b.putString("bgimgurl", bgImgUrl);
                b.putString("toolbarbgimgurl", toolbarBgImgUrl);
                b.putString("toolBarThemeData", toolBarThemeData);
                b.putString("orgZviceID", businesstagid);
                fragment.setArguments(b);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                hideCalendarCard(ft);
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.add(R.id.fragment, fragment, "fragment" + currentLevel);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }

            break;

            // This page type neither hides the calendar card nor, when samePage is set, re-checks
            // the type of the fragment it casts.
            case 5:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    CardsListWithCollapsingToolbarFragment fragment = (CardsListWithCollapsingToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    fragment.initializeCards(cardsJson, true, retainAdapter);
                } else {

                    CardsListWithCollapsingToolbarFragment cardsListFragment = new CardsListWithCollapsingToolbarFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("orgZviceID", orgZviceId);
                    bundle.putString("businesstagid", businesstagid);
                    bundle.putString("title", title);
                    cardsListFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsListFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }

                break;

            case 6:
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {

                    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // This mirrors the list case: a grid replaces a list, no-results, calendar,
                    // notification-group or table fragment. Otherwise the current grid is
                    // re-initialised in place.
                    if ((mainFragment instanceof CardsListFragment)
                            || (mainFragment instanceof NoResultsFoundFragment)
                            || (mainFragment instanceof CalendarFragment)
                            || (mainFragment instanceof CardNotificationsGroupFragment)
                            || (mainFragment instanceof TableReportPagerFragment)) {
                        // remove the current fragment from fragment manager
                        if (!(mainFragment instanceof CalendarFragment)) {
                            getSupportFragmentManager().beginTransaction().remove(mainFragment).commit();
                        }
                        CardsGridFragment cardsGridFragment = new CardsGridFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("cardsJson", cardsJson);
                        bundle.putBoolean("retainState", retainAdapter);
                        bundle.putBoolean("samePage", false);
                        bundle.putInt("numColumns", numcolumns);
                        bundle.putString("bgimgurl", bgImgUrl);
                        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                        bundle.putString("toolBarThemeData", toolBarThemeData);
                        bundle.putBoolean("showFavPromptOnExit", showFavPrompt);
                        bundle.putString("businesstagid", businesstagid);
                        bundle.putString("orgZviceID", businesstagid);
                        bundle.putString("title", title);
                        cardsGridFragment.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        hideCalendarCard(transaction);
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.add(R.id.fragment, cardsGridFragment, "fragment" + currentLevel);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        hideCalendarCard(getSupportFragmentManager().beginTransaction());
                        CardsGridFragment fragment = (CardsGridFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        if (fromRefresh) {
                            fragment.initializeCards(numcolumns, cardsJson, true, retainAdapter, true);
                        } else {
                            fragment.initializeCards(numcolumns, cardsJson, true, retainAdapter, false);
                        }
                    }

                } else {

                    CardsGridFragment cardsGridFragment = new CardsGridFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putInt("numColumns", numcolumns);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                    bundle.putString("toolBarThemeData", toolBarThemeData);
                    bundle.putBoolean("showFavPromptOnExit", showFavPrompt);
                    bundle.putString("businesstagid", businesstagid);
                    bundle.putString("orgZviceID", businesstagid);
                    bundle.putString("title", title);
                    cardsGridFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsGridFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }

                break;

            case 8:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

                    // A no-results screen is swapped for a month-view calendar opened on today.
                    // The date is formatted as day-month-year, with two digits for the day and the
                    // month.
                    if (mainFragment instanceof NoResultsFoundFragment) {
                        // remove the current fragment from fragment manager
                        getSupportFragmentManager().beginTransaction().remove(mainFragment).commit();
                        CalendarFragment calendarFragment = CalendarFragment.newInstance(cardsJson, CalendarFragment.MONTH_VIEW,
                                new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()), true,
                                bgImgUrl, toolbarBgImgUrl, toolBarThemeData, businesstagid);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else if (mainFragment instanceof CalendarFragment) {
                        CalendarFragment fragment = (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                        fragment.refreshCalendar(cardsJson);
                    } else if (mainFragment instanceof CardFragment) {
                        // -1 is kept when there is no card model or its content does not parse as
                        // an event. The search below then only matches an element whose event id
                        // is also -1.
                        long originalEventID = -1;
                        CardModel card = ((CardFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).getCardModel();
                        if (card != null) {
                            String content = card.getContent();
                            WeekViewEvent weekViewEvent = new Gson().fromJson(content, WeekViewEvent.class);
                            if (weekViewEvent != null) {
                                originalEventID = weekViewEvent.getId();
                            }
                        }
                        try {
                            ApiResponseCardListSource apiResponseCardListSource = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
                            if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null) {
                                boolean isEventNotFount = true;
                                CardModel card1 = null;
                                for (int i = 0, size = apiResponseCardListSource.data.elements.size(); i < size; i++) {
                                    card1 = new CardModel(apiResponseCardListSource.data.elements.get(i).getTagId(),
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
                                    card1.setInputWidgetDataSources(apiResponseCardListSource.data.elements.get(i).getInputWidgetDataSources());
                                    card1.setImageActions(apiResponseCardListSource.data.elements.get(i).getImageActions());
                                    card1.setShifted(apiResponseCardListSource.data.elements.get(i).isShifted());
                                    card1.setValidity(apiResponseCardListSource.data.elements.get(i).getValidity());
                                    card1.setFullWidthCard(apiResponseCardListSource.data.elements.get(i).isFullWidthCard());
                                    card1.setCardIcon(apiResponseCardListSource.data.elements.get(i).getCardIcon());
                                    card1.setCardColor(apiResponseCardListSource.data.elements.get(i).getCardColor());
                                    card1.setGroupActions(apiResponseCardListSource.data.elements.get(i).getGroupActions());
                                    String content1 = apiResponseCardListSource.data.elements.get(i).getContent();
                                    WeekViewEvent weekViewEvent1 = new Gson().fromJson(content1, WeekViewEvent.class);
                                    // Only the first element whose event id equals the shown
                                    // card's id is used. The break below ends both the search and
                                    // the switch case.
                                    if (weekViewEvent1 != null && weekViewEvent1.getId() == originalEventID) {
                                        isEventNotFount = false;
                                        JSONObject mainObj = new JSONObject(cardsJson);
                                        if (mainObj.has("bgimgurl")) {
                                            bgImgUrl = mainObj.getString("bgimgurl");
                                        }
                                        if (mainObj.has("title")) {
                                            title = mainObj.getString("title");
                                        }
                                        // These values are read before the loop because popping
                                        // overwrites currentUrl, currentMethod and
                                        // currentJsonData. They are reinstated afterwards, so the
                                        // refreshed card keeps the request that produced it.
                                        String url = currentUrl;
                                        String method = currentMethod;
                                        String jsonData = currentJsonData;
                                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                                        // The loop stops on a month-view calendar or once a single
                                        // back-stack entry remains. Each pop steps currentLevel
                                        // down by one and restores that level's url, method and
                                        // jsonData from the per-level maps. For example, at level
                                        // 4 above a week view and a card, two pops leave
                                        // currentLevel at 2 if the page below is the month view.
                                        while (getSupportFragmentManager().getBackStackEntryCount() > 1 && ((f instanceof CalendarFragment) || (f instanceof CardFragment))) {
                                            if ((f instanceof CalendarFragment) && (((CalendarFragment) f).getViewType() == CalendarFragment.MONTH_VIEW)) {
                                                break;
                                            } else {
                                                currentLevel--;
                                                currentUrl = MainActivity.this.url.get(currentLevel);
                                                currentMethod = MainActivity.this.method.get(currentLevel);
                                                currentJsonData = MainActivity.this.jsonData.get(currentLevel);
                                                getSupportFragmentManager().popBackStackImmediate();
                                                f = getSupportFragmentManager().findFragmentById(R.id.fragment);
                                            }
                                        }
                                        setCurrentUrlParameters(url, method, jsonData, true);
                                        showSingleCardFragment(card1, title, bgImgUrl, toolbarBgImgUrl, toolBarThemeData, businesstagid);
                                        break;
                                    }
                                }
                                // When no element carries the shown event's id,
                                // backAndDoNotRefresh and then backAndRefresh are called in that
                                // order.
                                if (isEventNotFount) {
                                    backAndDoNotRefresh();
                                    backAndRefresh();
                                }
                            }
                        } catch (Exception e) {
                            // Failures in this branch are only logged, so the fragment already on
                            // screen stays as it is.
                            Log.i("TwigMe", e.toString());
                        }
                    }
                } else {
                    CalendarFragment calendarFragment = CalendarFragment.newInstance(cardsJson, CalendarFragment.MONTH_VIEW,
                            new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()), true,
                            bgImgUrl, toolbarBgImgUrl, toolBarThemeData, businesstagid);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, calendarFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }

                break;

            // The home pager is added without custom animations and without hiding the calendar
            // card.
            case 9:
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                if (samePage) {
                    HomeScreenPagerFragment pagerFragment = (HomeScreenPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    pagerFragment.initViewPagerAndTabs(cardsJson);
                } else {
                    HomeScreenPagerFragment homeScreenPagerFragment = new HomeScreenPagerFragment();
                    Bundle b = new Bundle();
                    b.putString("cardsJson", cardsJson);
                    b.putString("bgimgurl", bgImgUrl);
                    b.putString("title", title);
                    b.putString("orgZviceID", orgZviceId);
                    b.putString("businesstagid", businesstagid);
                    homeScreenPagerFragment.setArguments(b);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.fragment, homeScreenPagerFragment, "fragment" + currentLevel);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }

                break;

            case 11: {
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    hideCalendarCard(getSupportFragmentManager().beginTransaction());
                    CardsChatFragment fragment = (CardsChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    // -1L is passed as the last argument on every same-page refresh of a chat
                    // page.
                    fragment.initializeCards(cardsJson, true, retainAdapter, currentTab, -1L);
                } else {
                    CardsChatFragment cardsChatFragment = new CardsChatFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putInt("numColumns", numcolumns);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                    bundle.putString("toolBarThemeData", toolBarThemeData);
                    bundle.putString("orgZviceID", orgZviceId);
                    bundle.putString("businesstagid", businesstagid);
                    bundle.putString("pageParentCardId", pageParentCardId);
                    bundle.putString("title", title);
                    cardsChatFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsChatFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }

            break;

            case 12: {
                setCurrentSwipeToRefreshStatus(true);
                enableSwipeToRefresh(true);
                if (samePage) {
                    CardsNotificationsPagerGridFragment fragment = (CardsNotificationsPagerGridFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    fragment.initViewPagerAndTabs(true, cardsJson, numcolumns, bgImgUrl, toolbarBgImgUrl, toolBarThemeData, businesstagid);
                } else {
                    CardsNotificationsPagerGridFragment cardsNotificationsPagerGridFragment = new CardsNotificationsPagerGridFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("cardsJson", cardsJson);
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putInt("numColumns", numcolumns);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                    bundle.putString("toolBarThemeData", toolBarThemeData);
                    bundle.putString("orgZviceID", businesstagid);
                    bundle.putString("title", title);
                    cardsNotificationsPagerGridFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // A back-stack listener is registered each time a new page of this type is
                    // pushed.
                    getSupportFragmentManager().addOnBackStackChangedListener(getOnBackStackChangedListener());
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, cardsNotificationsPagerGridFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }

            }
            break;
            case 13: {
                setCurrentSwipeToRefreshStatus(false);
                enableSwipeToRefresh(false);
                // Table pages always collapse the toolbar. pageNumber stays -1 when there is no
                // param.
                expandToolBar(false);
                int pageNumber = -1;
                boolean refreshTableDataFromTopLevelAndThenRefresh = false;
                if (param != null) {
                    pageNumber = param.getTabPageNumber();
                    refreshTableDataFromTopLevelAndThenRefresh = param.isOnRefreshRemoveTillTopAndThenRefresh();
                }
                if (samePage) {
                    hideCalendarCard(getSupportFragmentManager().beginTransaction());
                    TableReportPagerFragment report_fragment = (TableReportPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    report_fragment.refreshVariables(cardsJson);
                    report_fragment.initSearchAndFilterVariables();
                    report_fragment.setupPagerAndTabsForTables();
                } else {
                    SearchFilterSortModel searchAndFilter = null;
                    TableReportTabsModel tableTabs = null;
                    ArrayList valuesList = null;
                    // If data fails to parse, the search, table and element values stay null and
                    // the fragment is still created with them.
                    try {
                        JSONObject mainObj = new JSONObject(cardsJson);
                        if (mainObj.has("data")) {
                            CardListDataSource data = new Gson().fromJson(mainObj.getString("data"), CardListDataSource.class);
                            searchAndFilter = (data != null && data.searchAndFilter != null) ? data.searchAndFilter : null;
                            tableTabs = (data != null && data.table != null) ? data.table : null;
                            valuesList = (data != null && data.elements != null) ? new ArrayList<>(data.elements) : null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TableReportPagerFragment reportPagerFragment = TableReportPagerFragment.createInstance(valuesList, tableTabs, searchAndFilter, getCurrentSelectedContextData(), pageNumber, refreshTableDataFromTopLevelAndThenRefresh);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("retainState", retainAdapter);
                    bundle.putBoolean("samePage", false);
                    bundle.putInt("numColumns", numcolumns);
                    bundle.putString("bgimgurl", bgImgUrl);
                    bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
                    bundle.putBoolean("showFavPromptOnExit", showFavPrompt);
                    bundle.putString("businesstagid", businesstagid);
                    bundle.putString("orgZviceID", businesstagid);
                    bundle.putString("title", title);
                    bundle.putString("currentLevel", String.valueOf((currentLevel - 1)));
                    reportPagerFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, reportPagerFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            }
            break;
            // This case leaves the swipe-to-refresh state as the previous page set it.
            case 14: {
                if (samePage) {
                    hideCalendarCard(getSupportFragmentManager().beginTransaction());
                    GanntViewFragment gantt_fragment = (GanntViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    gantt_fragment.setCardsJsonMain(cardsJson);
                    gantt_fragment.initializeScreen();
                } else {
                    GanntViewFragment ganttViewFragment = GanntViewFragment.createInstance(cardsJson, false, false, bgImgUrl, toolbarBgImgUrl, orgZviceId);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    hideCalendarCard(transaction);
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.add(R.id.fragment, ganttViewFragment, "fragment" + currentLevel);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
                break;
            }
        }

    }
}
