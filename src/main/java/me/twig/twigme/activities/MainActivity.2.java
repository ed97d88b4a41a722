package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.receivers.LocationReceiver;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    boolean hasAutoHidden = false;

    private CoordinatorLayout coordinatorLayout;

    private BroadcastReceiver dashboardResponseThroughLoginGotBroadCastListener;
    private BroadcastReceiver getNewVersionAvailableBroadCastListener;
    private Runnable mRunnableToHideFloatHeaderView;
    private Handler mHandlerToHideFloatHeaderView;
    /**
     * These are static, so the last URL and method are shared by all instances and survive
     * recreation of the activity within the process.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";

    private AHBottomNavigation bottomBar;
    private boolean isDashBoard = false;

    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;

    private BroadcastReceiver mNotificationBroadcastReceiver;

    private Handler notificationBellHandler;
    private Runnable notificationBellRunnable;
    private Animation notificationBellShake;
    private ImageView imgNotificationBell;
    private TextView txtNotificationBadge;

    Button btnTryAgain;
    Drawer drawer;
    HeaderView floatHeaderView;
    LinearLayout layNoInternetConnection;
    private SimpleCursorAdapter mSearchAdapter;
    LocationListener mlocListener;
    LocationManager mlocManager;
    Location myLocation;
    EditText searchEt;
    private Snackbar snackbar;
    Activity thisActivity;

    private void initVariables() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        layNoInternetConnection = (LinearLayout) findViewById(R.id.layNoInternetConnection);
        btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A retry reloads the last dashboard request only when no fragment is on the back
                // stack, so an open fragment is not replaced.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0)
                    refresh(currentUrl, currentMethod, false, false);
            }
        });

        searchEt = (EditText) findViewById(R.id.search_et);
        if (searchEt != null)
            searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Utils.hideKeyboard(thisActivity);
                        searchTags(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

        String[] fromColumns = {"searchQuery"};
        int[] toViews = {android.R.id.text1};
        mSearchAdapter = new SimpleCursorAdapter(this, R.layout.search_entry, null, fromColumns, toViews,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new LocationReceiver(this);

        // Updates are requested only with fine or coarse permission and an existing network
        // provider; without permission the request throws SecurityException. Zero time and
        // distance mean every update the provider sends is delivered.
        if (mlocManager != null
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)
                && mlocManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {

            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);

            // This can be null when the provider has no cached fix yet.
            myLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }


        // Counts are refreshed by context. If the pushed business is the one open, the drawer
        // count and that business's count are updated. Otherwise the total count is shown. The
        // bottom bar is left alone only when a different business is open outside the dashboard.
        mNotificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("push_message_notification")) {
                    if (intent.getAction().equals("push_message_notification")) {
                        String open_zvice_id = getCurrentOrgZviceIDFromFragment();
                        // A push without business_id never matches, because equalsIgnoreCase(null)
                        // is false.
                        if (open_zvice_id != null && open_zvice_id.equalsIgnoreCase(intent.getStringExtra("business_id"))) {
                            updateNotificationCount(false);
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                updateNotificationsOnTopBar(open_zvice_id);
                            } else {
                                updateBusinessNotificationCount(open_zvice_id);
                            }
                        } else {
                            if (!isDashBoard) {
                                if (open_zvice_id == null && Constants.NOTIFICATION_ON_TOP_BAR) {
                                    updateNotificationsOnTopBar(null);
                                }
                                if (open_zvice_id == null)
                                    updateNotificationCount(true);
                                else
                                    updateNotificationCount(false);
                            } else {
                                updateNotificationCount(true);
                                if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                    updateNotificationsOnTopBar(null);
                                }
                            }
                        }
                    }

                }

            }
        };

        // Enable receive broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationBroadcastReceiver,
                new IntentFilter("push_message_notification"));

        mHandlerToHideFloatHeaderView = new Handler();
        mRunnableToHideFloatHeaderView = new Runnable() {
            @Override
            public void run() {
                // The flag records that the header was hidden by the timer rather than by the
                // user.
                hasAutoHidden = true;
                floatHeaderView.setVisibility(View.GONE);
            }
        };
        getNewVersionAvailableBroadCastListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("broadcast_new_version_available")) {
                    // A missing extra counts as an optional upgrade.
                    if (!intent.getBooleanExtra("force_upgrade", false)) {
                        showUpgradePopUp(false);
                    } else {
                        showUpgradePopUp(true);
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(getNewVersionAvailableBroadCastListener,
                new IntentFilter("broadcast_new_version_available"));

        dashboardResponseThroughLoginGotBroadCastListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("broadcast_dashboard_through_login_available")) {
                    // Only login types 0 and 1 have a stored login response to compare against.
                    // Any other value leaves loginURL null and does nothing.
                    int loginVia = TwigmeAPI.getLoginVia(MainActivity.this);
                    String loginURL;
                    String offline_response;

                    String dashboard_response = getIntent().getStringExtra("dashboard_response_in_login");

                    switch (loginVia) {

                        case 0:
                            loginURL = TwigmeAPI.LOGIN_URL; // LoginApi
                            break;
                        case 1:
                            loginURL = TwigmeAPI.LOGIN_USING_GOOGLE_URL;// LoginUsingGoogleApi
                            break;
                        default:
                            loginURL = null;
                            break;
                    }

                    if (loginURL != null) {
                        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getApplicationContext());
                        offlineDbHelper.open();
                        if ("POST".equalsIgnoreCase("GET")) {
                            offline_response = offlineDbHelper.getOfflineEntry(loginURL, "POST", null, false);
                        } else {
                            offline_response = offlineDbHelper.getOfflineEntry(loginURL, "POST", null, true);
                        }
                        offlineDbHelper.close();
                        if (dashboard_response != null && offline_response != null) {
                            JSONObject dashboardJsonObject;
                            JSONObject offlineJsonObject;
                            try {
                                dashboardJsonObject = new JSONObject(dashboard_response);
                                // These fields change on every login, so they are removed from
                                // both objects before comparing. Otherwise the comparison would
                                // always report a difference.
                                if (dashboardJsonObject.has("loginToken")) {
                                    dashboardJsonObject.remove("loginToken");
                                }
                                if (dashboardJsonObject.has("serverTime")) {
                                    dashboardJsonObject.remove("serverTime");
                                }
                                if (dashboardJsonObject.has("lastLoginAt")) {
                                    dashboardJsonObject.remove("lastLoginAt");
                                }

                                offlineJsonObject = new JSONObject(offline_response);
                                if (offlineJsonObject.has("loginToken")) {
                                    offlineJsonObject.remove("loginToken");
                                }
                                if (offlineJsonObject.has("serverTime")) {
                                    offlineJsonObject.remove("serverTime");
                                }
                                if (offlineJsonObject.has("lastLoginAt")) {
                                    offlineJsonObject.remove("lastLoginAt");
                                }
                                // Only the stripped strings are compared, so the snackbar appears
                                // only when the stored text does not contain the fresh dashboard
                                // text. Any difference in field order or extra keys in the new
                                // response also counts as a change.
                                if (!offlineJsonObject.toString().contains(dashboardJsonObject.toString())) {
                                    dismissSnackBar(false);
                                    // The anonymous click listener can only capture a final
                                    // variable, and offline_response is assigned in two branches,
                                    // so it is copied here.
                                    final String db_offline_response = offline_response;
                                    snackbar = Snackbar
                                            .make(coordinatorLayout,
                                                    getResources().getString(R.string.snack_bar_offline_message),
                                                    Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getResources().getString(R.string.ok),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // DBresponse
                                                            // contains
                                                            // different
                                                            // Dashboard
                                                            // response
                                                            updateCards(db_offline_response, true, false, -1, false,
                                                                    null);

                                                        }
                                                    });
                                    // This replaces LENGTH_INDEFINITE, so the snackbar hides
                                    // itself after 5000 ms unless the user taps OK first.
                                    snackbar.setDuration(5000);
                                    snackbar.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }

            }
        };
        //update dashboard response got through login response
        LocalBroadcastManager.getInstance(this).registerReceiver(dashboardResponseThroughLoginGotBroadCastListener,
                new IntentFilter("broadcast_dashboard_through_login_available"));

        if (Constants.NOTIFICATION_ON_TOP_BAR) {
            notificationBellHandler = new Handler();
            notificationBellRunnable = new Runnable() {
                @Override
                public void run() {
                    startNotificationShakeAnimation();
                }
            };
            notificationBellShake = AnimationUtils.loadAnimation(this, R.anim.notification_bell_shake);
            notificationBellShake.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing any pending run before posting keeps a single timer. The bell
                    // therefore shakes again 5 seconds after each shake ends, until
                    // stopNotificationShakeAnimation cancels it.
                    notificationBellHandler.removeCallbacks(notificationBellRunnable);
                    notificationBellHandler.postDelayed(notificationBellRunnable, 5000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Needs imgNotificationBell and notificationBellShake to be set; each call restarts the shake.
     */
    private void startNotificationShakeAnimation() {
        imgNotificationBell.startAnimation(notificationBellShake);
    }

    /**
     * The handler and animation exist only when NOTIFICATION_ON_TOP_BAR is set, so this must not
     * run in any other mode.
     */
    private void stopNotificationShakeAnimation() {
        notificationBellHandler.removeCallbacks(notificationBellRunnable);
        imgNotificationBell.clearAnimation();
    }

    private void showUpgradePopUp(boolean forceUpgrade) {
        if (!forceUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getResources().getString(R.string.upgrade_message))
                    .setPositiveButton(getResources().getString(R.string.upgrade_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openPlayStoreIntent();
                                    finish();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.remind_later),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            // Back and outside taps cannot dismiss the dialog, so the user must choose a button.
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getResources().getString(R.string.force_upgrade_message))
                    .setPositiveButton(getResources().getString(R.string.upgrade_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openPlayStoreIntent();
                                    finish();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // With a forced upgrade both buttons close the activity, so
                                    // the app cannot be used without upgrading.
                                    finish();
                                }
                            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

    }

    private void openPlayStoreIntent() {
        final String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app. If nothing handles it, the web page for the
            // same package is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Updates the unread notification count on the drawer badge and, if requested, on the bottom bar.
     * 
     * @param updateBusinessNotification whether the bottom bar badge is updated too
     */
    public void updateNotificationCount(boolean updateBusinessNotification) {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        long currentNotificationsCount = db.getUnreadNotificationsCount();

        db.close();
        String notificationCount;
        // A count of zero becomes an empty string, so the badge shows no "0".
        if (currentNotificationsCount == 0) {
            notificationCount = "";
        } else {
            notificationCount = "" + currentNotificationsCount;
        }

        // The bottom bar badge changes only when the bottom bar has a notification tab, the caller
        // asks for it, and the bell is not shown on the top bar. The drawer badge is always
        // updated.
        if (isBottomBarWithHomeAndNotification && updateBusinessNotification && !Constants.NOTIFICATION_ON_TOP_BAR) {
            bottomBar.setNotification(notificationCount,
                    getResources().getInteger(R.integer.bottom_bar_notifications_position));
        }

        // Update Drawer With Notification Counts
        drawer.updateBadge((int) drawer.getPosition(7), new StringHolder(notificationCount + ""));
    }

    /**
     * Shows the unread notification count of one business on the bottom bar.
     * 
     * @param open_zvice_id id of the business
     */
    public void updateBusinessNotificationCount(String open_zvice_id) {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        long currentNotificationsCount = db.getBusinessUnreadNotificationsCount(open_zvice_id);
        db.close();

        // Zero clears the bottom bar badge with an empty string, and any other count is shown as
        // is.
        if (currentNotificationsCount == 0) {
            // update bottom bar
            if (isBottomBarWithHomeAndNotification) {
                bottomBar.setNotification("",
                        getResources().getInteger(R.integer.bottom_bar_notifications_position));
            }
        } else {
            // update bottom bar
            if (isBottomBarWithHomeAndNotification) {
                bottomBar.setNotification(String.valueOf(currentNotificationsCount),
                        getResources().getInteger(R.integer.bottom_bar_notifications_position));
            }
        }
    }

    /**
     * Updating the UI notification Bell
     * 
     * @param open_zvice_id
     */
    public void updateNotificationsOnTopBar(String open_zvice_id) {
        NotificationDatabaseHelper db = new NotificationDatabaseHelper(this);
        db.open();
        long currentNotificationsCount = 0;
        // A null id means the total unread count, and a non-null id means that business only.
        if (open_zvice_id != null) {
            // requested from a business
            currentNotificationsCount = db.getBusinessUnreadNotificationsCount(open_zvice_id);
        } else {
            currentNotificationsCount = db.getUnreadNotificationsCount();
        }
        db.close();

        // With no badge view the counts are read but nothing on screen changes.
        if (txtNotificationBadge != null) {

            if (currentNotificationsCount == 0) {

                txtNotificationBadge.setVisibility(View.GONE);
                stopNotificationShakeAnimation();
            } else {
                // Counts are capped for display: 99 shows "99", and 150 shows "99+".
                if (currentNotificationsCount > 99) {
                    txtNotificationBadge.setText("99+");
                } else {
                    txtNotificationBadge.setText(String.valueOf(currentNotificationsCount));
                }
                txtNotificationBadge.setVisibility(View.VISIBLE);
                txtNotificationBadge.requestLayout();
                // A non-zero count starts the repeating shake, and a zero count hides the badge
                // and stops it.
                startNotificationShakeAnimation();

            }

        }
    }

}
