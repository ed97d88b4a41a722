package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import java.util.ArrayList;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CustomDialogAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    private WifiManager wifiManager;
    /**
     * True only after this activity has switched Bluetooth on itself for a scan.
     */
    private boolean TURN_OFF_BLUETOOTH = false;
    private BluetoothAdapter bluetoothAdapter;
    private DialogPlus customDialog;
    Activity thisActivity;
    private ArrayList<CustomDialogModel> bottomBarFloatingButtonsInShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarDynamicButtonsAndShowMoreCustomDialogModels;
    /**
     * Static, so it is shared by every instance of this activity. It is kept in step with the back
     * stack pops in openMyBusiness.
     */
    private static int currentLevel = 0;

    /**
     * Returns the orgZviceID of the fragment in R.id.fragment. Returns null when no fragment is
     * there or its type is not one of those listed, for example CardsMapFragment.
     */
    public String getCurrentOrgZviceIDFromFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (currentFragment instanceof CardsListFragment) {
            return ((CardsListFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CardsGridFragment) {
            return ((CardsGridFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CardsChatFragment) {
            return ((CardsChatFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CalendarFragment) {
            return ((CalendarFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CardFragment) {
            return ((CardFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CustomizeCardsListFragment) {
            return ((CustomizeCardsListFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof NoResultsFoundFragment) {
            return ((NoResultsFoundFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof CardNotificationsGroupFragment) {
            return ((CardNotificationsGroupFragment) currentFragment).orgZviceID;
        } else if (currentFragment instanceof TableReportPagerFragment) {
            return ((TableReportPagerFragment) currentFragment).orgZviceID;
        }
        return null;
    }

    /**
     * Returns true for the fragment types that should not show the floating actions menu.
     */
    private boolean checkCurrentFragmentForNotShowFAM(Fragment currentFragment) {
        if (currentFragment instanceof CardsMapFragment
                || currentFragment instanceof CardFragment
                || currentFragment instanceof CustomizeCardsListFragment
                || currentFragment instanceof CardsChatFragment) {
            return true;
        }
        return false;
    }

    /**
     * After each back stack change, a CardsNotificationsPagerGridFragment that is now on top is
     * told it was returned to.
     */
    private FragmentManager.OnBackStackChangedListener getOnBackStackChangedListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    Fragment currentFragment = manager.findFragmentById(R.id.fragment);
                    if (currentFragment instanceof CardsNotificationsPagerGridFragment) {
                        ((CardsNotificationsPagerGridFragment) currentFragment).onFragmentPopBack();
                    }
                }
            }
        };
    }

    /**
     * A null array and an empty array both give the same "no actions" toast.
     */
    public void generateCustomDialog(InputWidgetDataSource[] inputWidgetDataSouces){
        ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
        if (inputWidgetDataSouces != null) {
            if(inputWidgetDataSouces.length > 0)
            {
                for (int i = 0; i < inputWidgetDataSouces.length; i++) {
                    CustomDialogModel customDialogModel = new CustomDialogModel();
                    InputWidgetDataSource inputWidgetDataSource = inputWidgetDataSouces[i];
                    customDialogModel.setTitle(inputWidgetDataSource.getTitle());
                    if(inputWidgetDataSource.icon != null)
                        {
                            // Icons are looked up by name among the mipmap resources. An id of 0
                            // means no match, and the item is then shown without an image.
                            int drawableResourceId = this.getResources().getIdentifier(inputWidgetDataSource.icon, "mipmap", this.getPackageName());
                            if(drawableResourceId != 0)
                            {
                                customDialogModel.setImage(drawableResourceId);
                            }
                        }
                    customDialogModel.setInputWidgetDataSource(inputWidgetDataSource);
                    customDialogModels.add(customDialogModel);
                }
                if(customDialogModels.size() > 0)
                {
                    showCustomDialog(customDialogModels);
                }
            }
            else
            {
                Utils.showToast(getApplicationContext(), getString(R.string.no_actions_on_demand));
            }
        }
        else
        {
            Utils.showToast(getApplicationContext(), getString(R.string.no_actions_on_demand));
        }
    }

    /**
     * Same as showCustomDialog, but centred and with the my-business header message.
     */
    private void showMyBusinessCustomDialog(ArrayList<CustomDialogModel> customDialogModels) {
        String type = "List";

        Holder holder;

        boolean expanded = false;

        BaseAdapter adapter;

        if (!type.equals("List")) {
            int length = 3;

            if (customDialogModels.size() < 3) {
                length = customDialogModels.size();
            }
            expanded = true;
            holder = new GridHolder(length);

            adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item, customDialogModels, expanded, this);
        } else {
            holder = new ListHolder();
            adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item, customDialogModels, expanded, this);
        }

        showCompleteDialog(holder, Gravity.CENTER, adapter, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {

                    }
                },
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                    }
                },
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // Shows again whatever customDialog still holds. A dialog closes for good
                        // only when the field is set to null, as dismissCustomDialog and
                        // showCompleteDialog do right after dismiss().
                        Log.e("TwigMe", "dismiss listener invoked!");
                        if(customDialog != null) {
                            customDialog.show();
                        }
                    }
                },
         new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        Log.e("TwigMe", "cancel listener invoked!");
                        dismissCustomDialog();
                    }
                },
                new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialog) {
                        Log.e("TwigMe", "backpress listener invoked!");
                        dismissCustomDialog();
                    }
                }, false,
                getResources().getString(R.string.custom_dialog_header_message_my_business)
        );
    }

    /**
     * Bottom-anchored list dialog with the layout's own header text.
     */
    private void showCustomDialog(ArrayList<CustomDialogModel> customDialogModels) {
        String type = "List";

        Holder holder;

        boolean expanded = false;

        BaseAdapter adapter;

        if (!type.equals("List")) {
            int length = 3;

            // A grid never has more columns than items: 2 models give 2 columns, 5 give 3.
            if (customDialogModels.size() < 3) {
                length = customDialogModels.size();
            }
            expanded = true;
            holder = new GridHolder(length);

            adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item, customDialogModels, expanded, this);
        } else {
            holder = new ListHolder();
            adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item, customDialogModels, expanded, this);
        }

        showCompleteDialog(holder, Gravity.BOTTOM, adapter, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {

                    }
                },
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                    }
                },
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        Log.e("TwigMe", "dismiss listener invoked!");
                        if(customDialog != null) {
                            customDialog.show();
                        }
                    }
                },
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        Log.e("TwigMe", "cancel listener invoked!");
                        dismissCustomDialog();
                    }
                },
                new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialog) {
                        Log.e("TwigMe", "backpress listener invoked!");
                        dismissCustomDialog();
                    }
                }, false,
                null
        );
    }

    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener,
                                    OnItemClickListener itemListener, OnDismissListener dismissListener,
                                    OnCancelListener cancelListener, OnBackPressListener backPressListener,
                                    boolean isExpanded, String headerTest)
    {
        // Only one dialog is held at a time. A visible one is closed and dropped before the new
        // one replaces it in customDialog.
        if(customDialog != null && customDialog.isShowing())
            {
                customDialog.dismiss();
                customDialog = null;
            }
        final float scale = getResources().getDisplayMetrics().density;
        // The cast applies to the density before the multiply, so a density of 2.75 gives 2 * 10 =
        // 20 pixels of top and bottom padding, not 27.
        customDialog = DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        Log.e("TwigMe", "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
                        // Every adapter item must be a CustomDialogModel or this cast throws. Item
                        // clicks always reach onCustomDialogItemClick here.
                        onCustomDialogItemClick((CustomDialogModel) item);
                    }
                })
                .setOnDismissListener(dismissListener)
                .setOverlayBackgroundResource(R.color.black_semi_transparent)
                .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                .setOutMostMargin(0, 0, 0, 0)
                .setExpanded(isExpanded)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnCancelListener(cancelListener)
                .setPadding(0, (int) scale * 10, 0, (int) scale * 10)
                .setOnBackPressListener(backPressListener)
                .setHeader(R.layout.custom_dialog_header)
                .create();

        customDialog.show();

        // With a null header text, the header keeps the text from its own layout.
        if (headerTest != null) {
            View header = customDialog.getHeaderView();
            ((TextView) header.findViewById(R.id.txtCustomDialogHeader)).setText(headerTest);
        }
    }

    private void onCustomDialogItemClick(CustomDialogModel item) {
        // The business type is checked first. Items that are not default then run their input
        // widget action, or else refresh with their own url.
        if (item.isMyBusinessType()) {
            openMyBusiness(Constants.DASHBOARD_URL, "GET", null, item.getMyBusinessId(), item.getMyBusinessLegacyTagId(), false);
            dismissCustomDialog();
        } else if (!item.getIsDefault()) {
            if (item.getInputWidgetDataSource() != null) {
                new ActionsListener(getApplicationContext(), this, item.getInputWidgetDataSource(), null).performAction(null);
            } else {
                refresh(item.getUrl(), item.getMethod(), item.getJsonData(), false, false);
            }
        } else if (item.getIsDefault()) {
            // Default items are told apart by the string resource id they were built with.
            if (item.getId() == R.string.scan_qr) {

                Intent i = new Intent(thisActivity, PermissionManagerActivity.class);
                i.putExtra("permissionNames", new String[]{
                        Manifest.permission.CAMERA});
                i.putExtra("message", getApplicationContext().getResources()
                        .getString(R.string.cameraAccess));
                // The result comes back to onActivityResult with request code 201.
                startActivityForResult(i, 201);

            } else if (item.getId() == R.string.scan_nfc) {
                showNfcStatus();
            } else if (item.getId() == R.string.scan_wifi) {

                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The receiver is registered before wifi is switched on. If wifi is already on,
                // the scan starts at once.
                setManualScan(true);
                registerWifiReceiver();

                if (!isWifiOn()) {
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else {
                    startDeviceScan(2);
                }

            } else if (item.getId() == R.string.scan_bluetooth) {
                // getDefaultAdapter returns null on devices without Bluetooth. In that case only
                // the receiver is registered.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                registerBluetoothReceiver();

                if (!isBluetoothOn()) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.enable();
                        // Set only when this activity switched Bluetooth on itself.
                        TURN_OFF_BLUETOOTH = true;
                    }
                } else {
                    startDeviceScan(1);
                }

            } else if (item.getId() == R.string.scan_manual) {
                Intent arg = new Intent(thisActivity, EnterTagIdActivity.class);
                // The result comes back to onActivityResult with request code 10240.
                startActivityForResult(arg, 10240);
            }
        }
    }

    private void openMyBusiness(String url, String method, String data, String id, String legacyTagId, boolean needDashboard) {
        // A null id stops here, before any stored business data or the back stack is touched.
        if (id == null) {
            Utils.showToast(this, "Invalid business tag id");
            return;
        }
        //if it's a different business than the current one then pop out all the fragments
        if (StoredData.get(this, "businessTagID")!=null&&(id!=null&&!id.equals(StoredData.get(this, "businessTagID")))) {
            // checkAndRemoveNotificationGroupFragment must shrink the back stack whenever it
            // returns true, or this loop never ends. currentLevel drops once per entry popped
            // here.
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if(!checkAndRemoveNotificationGroupFragment()){
                    currentLevel--;
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
        //if it's a different business from the current businessTagID and a different account than the current one then
        //change the preference
        if (!id.equals(StoredData.get(this, "businessTagID"))&&StoredData.get(id, this,"uname")!=null) {
            StoredData.changePreference(this, id);
        }

        StoredData.setBusinessId(this, id, legacyTagId);
        Utils.setBusinessId(legacyTagId, id);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fetchForMyBusiness", true);
            jsonObject.put("fetchNotificationData", needDashboard);
            // The url argument is not used here; the dashboard is always fetched, with the flags
            // in jsonObject as extra data.
            refresh(Constants.DASHBOARD_URL, method, data, jsonObject.toString(), false, false);
            String currentUrlInQueue = TwigmeAPI.LOGIN_URL, urlToDeleteInQueue;
            int loginVia = TwigmeAPI.getLoginVia(this);
            // A loginVia of 1 queues the login under the Google login URL. Any other value uses
            // the plain login URL.
            if (loginVia == 1) {
                urlToDeleteInQueue = TwigmeAPI.LOGIN_USING_GOOGLE_URL;
            } else {
                urlToDeleteInQueue = currentUrlInQueue;
            }
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getApplicationContext());
            offlineDbHelper.open();
            // Removes the pending login POST from the offline queue. The helper is opened before
            // and closed after.
            offlineDbHelper.deleteEntry(urlToDeleteInQueue, "POST", null, false);
            offlineDbHelper.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the JSON or touching the offline queue ends in this toast
            // with a null message.
            Utils.showToast(this, null);
        }
    }

    /**
     * Nulls the field after dismiss() so the dismiss listener does not show it again.
     */
    public void dismissCustomDialog() {
        if(customDialog != null &&customDialog.isShowing())
        {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * The flags are inverted. A false second flag clears or creates the floating-buttons list, and
     * a false first flag does the same for the dynamic-buttons list. A true flag leaves that list
     * untouched.
     */
    private void clearBottomBarVariables(boolean isItemNeededToBeRemoved, boolean isItemNeededToBeRemoved1) {
        if (!isItemNeededToBeRemoved1) {
            if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null) {
                bottomBarFloatingButtonsInShowMoreCustomDialogModels.clear();
            } else {
                bottomBarFloatingButtonsInShowMoreCustomDialogModels = new ArrayList<CustomDialogModel>();
            }
        }
        if (!isItemNeededToBeRemoved) {
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null) {
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.clear();
            } else {
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels = new ArrayList<CustomDialogModel>();
            }
        }
    }
}
