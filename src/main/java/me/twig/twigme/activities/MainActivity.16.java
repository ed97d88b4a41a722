package me.twig.twigme.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import java.util.ArrayList;
import java.util.HashMap;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

/**
 * Hosts the bottom bar, whose tabs are built from server-supplied button models, and listens for
 * floating actions menu updates.
 */
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    //region VARIABLES

    private AHBottomNavigation bottomBar;

    /**
     * Static, so the level persists across activity instances and is shared by all of them.
     */
    private static int currentLevel = 0;

    /**
     * Maps a level to a JSON string; an optional "menu_button" object in it can override the
     * show-more title and icon.
     */
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<Integer, String>();

    private ArrayList<CustomDialogModel> bottomBarDynamicButtonsAndShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarFloatingButtonsInShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarDefaultShowMoreCustomDialogModels;

    /**
     * Static, so every instance compares tab targets against the same last-loaded URL.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;

    private boolean isDashBoard = false;
    private String businessHomeUrl = null;
    private String businessHomeMethod = null;
    private String businessHomeJsondata = null;
    /**
     * this flag can be used to enable Bottom Bar with Home and notification.
     */
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;


    //endregion VARIABLES


    //region 1. Bottombar considerations
/**
 * Creates the Bottom Bar including Home and Notifications buttons,
 * the dynamic buttons and, when there are more items, a show more button.
 */

private void createAndHandleBottomBar(String notificationCount) {
    // Does nothing until the bottom bar view has been assigned.
    if (bottomBar != null) {
        // Clears old tabs first so that repeated calls rebuild the bar instead of appending
        // duplicates.
        bottomBar.removeAllItems();
        // Add Home and Notifications button
        if (isBottomBarWithHomeAndNotification) {

            AHBottomNavigationItem homeBottomNavigationItem = new AHBottomNavigationItem(getString(R.string.bottom_bar_home), R.mipmap.ic_action_home);
            bottomBar.addItem(homeBottomNavigationItem);
            //check whether notification is added if its added on top bar dont add here
            if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                AHBottomNavigationItem notificationBottomNavigationItem = new AHBottomNavigationItem(getString(R.string.bottom_bar_notification), R.mipmap.ic_action_notifications);
                bottomBar.addItem(notificationBottomNavigationItem);
            }
        }

        // show Counts on bottom bar [ 1 ,2 ,3 ,4 ]
        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
            // Number of dynamic models placed directly on the bar; the rest go to the show-more
            // dialog.
            int bottomBarCount = 0;

            // With Home and Notifications on the bar, two dynamic buttons are shown when there is
            // more than one model, otherwise one. Without them, up to four are shown, e.g. 6
            // models give 4 tabs.
            if (isBottomBarWithHomeAndNotification) {
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                    if (isBottomBarWithHomeAndNotification) {
                        bottomBarCount = 2;
                    } else if (Constants.NOTIFICATION_ON_TOP_BAR) {
                        bottomBarCount = 3;
                    } else {
                        bottomBarCount = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                            bottomBarCount = 4;
                        }
                    }
                } else {
                    bottomBarCount = 1;
                }
            } else {
                bottomBarCount = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                    bottomBarCount = 4;
                }
            }

            for (int i = 0; i < bottomBarCount; i++) {
                // Guards against a count larger than the list.
                if (i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()) {
                    AHBottomNavigationItem bottomNavigationItem = new AHBottomNavigationItem(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getTitle(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getImage());
                    bottomBar.addItem(bottomNavigationItem);
                }
            }
        }

        //update the notification count on the bottom bar unless notification is on top bar
        if (!Constants.NOTIFICATION_ON_TOP_BAR) {
            if (notificationCount != null) {
                updateBusinessNotificationCount(notificationCount);
            } else {
                updateNotificationCount(true);
            }
        }

        // Add show more button if there are more items to show
        if (checkHasShowMoreData()) {
            { // Show More
                String title = getString(R.string.bottom_bar_show_more);
                String icon = "ic_action_explore";
                // A missing entry, missing keys or unparsable JSON keep the default title and
                // icon.
                if (levelFloatingActionButtonData.get(currentLevel) != null) {
                    try {
                        JSONObject showMore = new JSONObject(levelFloatingActionButtonData.get(currentLevel));
                        if (showMore.has("menu_button")) {
                            showMore = showMore.getJSONObject("menu_button");
                            if (showMore.has("title")) {
                                title = showMore.getString("title");
                            }
                            if (showMore.has("icon")) {
                                icon = showMore.getString("icon");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // getIdentifier returns 0 when no mipmap of that name exists, so the default
                // explore icon is used instead.
                int iconInt = getResources().getIdentifier(icon, "mipmap", getPackageName());
                if (iconInt == 0) {
                    iconInt = getResources().getIdentifier("ic_action_explore", "mipmap", getPackageName());
                }

                AHBottomNavigationItem bottomNavigationItem = new AHBottomNavigationItem(title, iconInt);
                bottomBar.addItem(bottomNavigationItem);
            }
        }

        bottomBar.setDefaultBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        // Disable the translation inside the CoordinatorLayout
        bottomBar.setBehaviorTranslationEnabled(false);

        bottomBar.setAccentColor(Utils.getAttributeColor(this, R.attr.appColorPrimary));


        bottomBar.setInactiveColor(ContextCompat.getColor(getApplicationContext(), R.color.md_white_1000));

        bottomBar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Disable colored navigation
        bottomBar.setColored(false);

        bottomBar.setNotificationBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.materialcolorpicker__red));
        bottomBar.setNotificationTextColor(ContextCompat.getColor(this, R.color.md_white_1000));

        // Set listeners
        bottomBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // Negative positions are ignored but still reported as handled.
                if (position < 0) {
                    return true;
                }
                // CHECK CONTAINS AND SHOW MORE BUTTON
                int limit = 3;
                if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                    limit = 2;
                }
                // The last tab acts as show more only if it is not the Home or Notifications slot
                // and there is something to show.
                if (isBottomBarWithHomeAndNotification && position == (bottomBar.getItemsCount() - 1) && position != getResources().getInteger(R.integer.bottom_bar_home_position) && (position != getResources().getInteger(R.integer.bottom_bar_notifications_position) || Constants.NOTIFICATION_ON_TOP_BAR) && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > limit) || (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels != null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {
                    createDataForShowMore();

                    // Returning false keeps the show-more tab from becoming the selected tab.
                    return false;
                }
                // Without Home and Notifications, show more appears once there are more than four
                // dynamic models.
                if (!isBottomBarWithHomeAndNotification && position == (bottomBar.getItemsCount() - 1) && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) || (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels != null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {

                    createDataForShowMore();

                    return false;
                }
                if (isBottomBarWithHomeAndNotification && position == getResources().getInteger(R.integer.bottom_bar_home_position)) {
                    if (wasSelected) {
                        // Reselecting Home while on the business home returns to the app home and
                        // forgets the saved business home.
                        if (businessHomeUrl != null && currentUrl.equals(businessHomeUrl) && currentUrl != Constants.DASHBOARD_URL) {
                            gotoTwigMeHome();

                            businessHomeUrl = null;
                            businessHomeMethod = null;
                            businessHomeJsondata = null;
                        }
                    } else {
                        // A saved business home takes priority over the app home.
                        if (businessHomeUrl != null) {
                            goToBusinessHome(businessHomeUrl, businessHomeMethod, businessHomeJsondata);
                        } else {
                            gotoTwigMeHome();
                        }
                    }
                } else if (isBottomBarWithHomeAndNotification && position == getResources().getInteger(R.integer.bottom_bar_notifications_position)) {
                    // When notifications live on the top bar, this slot holds the first dynamic
                    // model.
                    if (Constants.NOTIFICATION_ON_TOP_BAR) {
                        // Skips reloading when that page is already showing.
                        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl())) {
                            refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getMethod(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getJsonData(), false, false);
                        }
                    } else {
                        // Reselecting the notifications tab does not stack a second fragment.
                        if (!wasSelected) {
                            dismissSnackBar(false);

                            showNotificationFragment();
                        }
                    }
                } else {
                    // Leaving the notifications fragment pops it so the tab's page is not hidden
                    // behind it.
                    if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                    if (isBottomBarWithHomeAndNotification) {
                        // Offset into the dynamic models: with notifications on the top bar, model
                        // 0 already sits in the notifications slot, so the third tab maps to model
                        // 1.
                        int notificationContains = 0;
                        if (Constants.NOTIFICATION_ON_TOP_BAR) {
                            notificationContains = 1;
                        }
                        if (position == getResources().getInteger(R.integer.bottom_third_position) && !wasSelected) {
                            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 0).getUrl())) {
                                refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 0).getUrl(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 0).getMethod(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 0).getJsonData(), false, false);
                            }
                        } else if (position == getResources().getInteger(R.integer.bottom_bar_fourth_position) && !wasSelected) {
                            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 1).getUrl())) {
                                refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 1).getUrl(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 1).getMethod(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(notificationContains + 1).getJsonData(), false, false);

                            }
                        }
                    } else {
                        // Here the tab position is the index into the dynamic models.
                        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(position).getUrl())) {
                            refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(position).getUrl(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(position).getMethod(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(position).getJsonData(), false, false);

                        }
                    }
                }
                return true;
            }
        });

        bottomBar.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {

            @Override
            public void onPositionChange(int y) {
            }
        });
    }
}

/**
 * Adds the notifications fragment on top of the current one, unless it is already showing. It is
 * put on the back stack so that Back returns to the previous page.
 */
private void showNotificationFragment() {
    resetToolBarProgressPercentage();
    if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment) {
    } else {
        Bundle args = new Bundle();
        args.putString("orgZviceID", getCurrentOrgZviceIDFromFragment());
        final CardNotificationsGroupFragment cardNotificationsGroupFragment = CardNotificationsGroupFragment.createInstance();
        cardNotificationsGroupFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Tagged with the current level, like the other level fragments.
        ft.add(R.id.fragment, cardNotificationsGroupFragment, "fragment" + currentLevel);
        ft.addToBackStack(null);
        // Allows committing after state is saved; the transaction may then be lost if the activity
        // is restored.
        ft.commitAllowingStateLoss();
        setPageSubtitle(getString(R.string.bottom_bar_notification));
    }
}

/**
 * Collects dynamic models not shown on the bar, then all floating buttons, then the default items
 * on the dashboard, and opens one dialog with them.
 */
private void createDataForShowMore() {
    ArrayList<CustomDialogModel> showMoreCustomDialogModels = new ArrayList<>();
    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {

        // Index of the first dynamic model not placed on the bar. With Home and Notifications this
        // is 1, 2 when there is more than one model, or 3 when notifications are on the top bar.
        int loopBreak = 4;
        if (isBottomBarWithHomeAndNotification) {
            loopBreak = 1;

            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                loopBreak = 2;
            }

            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                loopBreak = 3;
            }
        } else {
            loopBreak = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                loopBreak = 4;
            }
        }

        // E.g. 6 models without Home and Notifications: models 4 and 5 go to the dialog.
        for (int i = loopBreak; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
            showMoreCustomDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
        }
    }
    if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
        for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
            showMoreCustomDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
        }
    }
    if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels != null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
        for (CustomDialogModel item : bottomBarDefaultShowMoreCustomDialogModels) {
            showMoreCustomDialogModels.add(item);
        }
    }
    // No dialog is shown when nothing was collected.
    if (showMoreCustomDialogModels.size() > 0) {
        showCustomDialog(showMoreCustomDialogModels);
    }
}

/**
 * Shows only the default items. Requires the default list to be non-null, since it is read without
 * a check.
 */
private void showDefaultScanOptions() {
    ArrayList<CustomDialogModel> showMoreCustomDialogModels = new ArrayList<>();
    if (bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
        for (CustomDialogModel item : bottomBarDefaultShowMoreCustomDialogModels) {
            showMoreCustomDialogModels.add(item);
        }
    }
    if (showMoreCustomDialogModels.size() > 0) {
        showCustomDialog(showMoreCustomDialogModels);
    }
}

/**
 * Builds the same list as createDataForShowMore only to test it for emptiness. The selection rules
 * must stay identical, or the show-more button and its dialog will disagree.
 */
private boolean checkHasShowMoreData() {
    ArrayList<CustomDialogModel> showMoreCustomDialogModels = new ArrayList<>();
    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {

        int loopBreak = 4;
        if (isBottomBarWithHomeAndNotification) {
            loopBreak = 1;

            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                loopBreak = 2;
            }

            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                loopBreak = 3;
            }
        } else {
            loopBreak = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                loopBreak = 4;
            }
        }

        for (int i = loopBreak; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
            showMoreCustomDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
        }
    }
    if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
        for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
            showMoreCustomDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
        }
    }
    if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels != null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
        for (CustomDialogModel item : bottomBarDefaultShowMoreCustomDialogModels) {
            showMoreCustomDialogModels.add(item);
        }
    }
    // True when at least one item would appear in the dialog.
    return showMoreCustomDialogModels.size() == 0 ? false : true;
}

//endregion 1. Bottombar considerations

}
