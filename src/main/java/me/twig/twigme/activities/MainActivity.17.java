package me.twig.twigme.activities;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.BottomBarModal;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    private static String currentUrl = Constants.DASHBOARD_URL;
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    final ArrayList<String> scannedTagIDs = new ArrayList<String>();
    String otherTitle;
    private HashMap<Integer, String> url = new HashMap<>();
    private ToolBarThemeDataSource[] toolBarTheme;
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;
    private AHBottomNavigation bottomBar;
    private String businessHomeUrl = null;

    private CoordinatorLayout coordinatorLayout;

    Activity thisActivity;

    private ArrayList<CustomDialogModel> bottomBarDefaultShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarDynamicButtonsAndShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarFloatingButtonsInShowMoreCustomDialogModels;
    HeaderView toolbarHeaderView;
    private Snackbar snackbar;


    private void checkAndActivateBottomBarButton(String finalUrl, String finalFragmentHeaderTitle) {
        boolean isActive = false;

        if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)) {
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
        } else if (currentUrl != null && currentUrl.equalsIgnoreCase(businessHomeUrl)) {
            // equalsIgnoreCase(null) returns false, so this branch is skipped until
            // businessHomeUrl is set.
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
        } else {

            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {

                //get count according to notification button on top bar and bottom bar
                int barButtonCount = 1;

                // Only the first barButtonCount entries are visible buttons. With a single entry
                // the count stays 1. Otherwise it is 2 or 3 when fixed home/notification buttons
                // exist, or up to 4 without them. Entries beyond the count are never matched here
                // and fall through to the title checks.
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                    //remove home button
                    if (isBottomBarWithHomeAndNotification) {
                        if (Constants.NOTIFICATION_ON_TOP_BAR) {
                            barButtonCount = 3;
                        } else {
                            barButtonCount = 2;
                        }
                    } else {
                        barButtonCount = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                            barButtonCount = 4;
                        }
                    }
                }

                //match and select bottom bar button
                for (int i = 0; i < barButtonCount && i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
                    if (currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl())) {
                        isActive = true;
                        if (isBottomBarWithHomeAndNotification) {
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                // Position 0 holds the home button, so dynamic button i sits at
                                // position i + 1.
                                bottomBar.setCurrentItem(i + 1, false);
                            } else {
                                // Home and notification both come before the dynamic buttons, so
                                // button i sits at position i + 2.
                                bottomBar.setCurrentItem(i + 2, false);
                            }
                        } else {
                            bottomBar.setCurrentItem(i, false);
                        }
                        break;
                    }
                }

            }

            if (!isActive) {
                if (finalFragmentHeaderTitle != null && finalFragmentHeaderTitle.equalsIgnoreCase(getString(R.string.notification))) {
                    bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_notifications_position), false);
                } else if (finalFragmentHeaderTitle != null && finalFragmentHeaderTitle.equalsIgnoreCase(getString(R.string.bottom_bar_show_more))) {
                    // The last bottom bar item is the show-more button.
                    bottomBar.setCurrentItem(bottomBar.getItemsCount() - 1, false);
                } else {
                    try {

                        // An index of -1 selects no item. Any exception is only printed so
                        // navigation goes on.
                        bottomBar.setCurrentItem(-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * The five default show-more items always appear in this order. Each item's id is the same
     * string resource as its title.
     */
    private void createDefaultPlusButtons() {
        bottomBarDefaultShowMoreCustomDialogModels = new ArrayList<>();
        CustomDialogModel mCustomDialogModel = new CustomDialogModel();
        mCustomDialogModel.setId(R.string.scan_wifi);
        mCustomDialogModel.setTitle(getString(R.string.scan_wifi));
        mCustomDialogModel.setImage(R.mipmap.ic_action_wifi);
        mCustomDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(mCustomDialogModel);


        mCustomDialogModel = new CustomDialogModel();
        mCustomDialogModel.setId(R.string.scan_qr);
        mCustomDialogModel.setTitle(getString(R.string.scan_qr));
        mCustomDialogModel.setImage(R.mipmap.ic_action_qr);
        mCustomDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(mCustomDialogModel);

        mCustomDialogModel = new CustomDialogModel();
        mCustomDialogModel.setId(R.string.scan_bluetooth);
        mCustomDialogModel.setTitle(getString(R.string.scan_bluetooth));
        mCustomDialogModel.setImage(R.mipmap.ic_action_bluetooth);
        mCustomDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(mCustomDialogModel);

        mCustomDialogModel = new CustomDialogModel();
        mCustomDialogModel.setId(R.string.scan_nfc);
        mCustomDialogModel.setTitle(getString(R.string.scan_nfc));
        mCustomDialogModel.setImage(R.mipmap.ic_action_nfc);
        mCustomDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(mCustomDialogModel);

        mCustomDialogModel = new CustomDialogModel();
        mCustomDialogModel.setId(R.string.scan_manual);
        mCustomDialogModel.setTitle(getString(R.string.scan_manual));
        mCustomDialogModel.setImage(R.mipmap.ic_action_manual);
        mCustomDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(mCustomDialogModel);


    }

    public void generateBottomBarShowMoreFloatingButtons(String responseBody) {
        // Any parse failure is caught and only printed. Items added before the failure stay in the
        // list.
        try {
            if (responseBody != null) {
                JSONObject json = new JSONObject(responseBody);
                if (json.has("floating_buttons")) {
                    //model class
                    CardListDataSource cardListDataSource = new Gson().fromJson(responseBody, CardListDataSource.class);
                    if (cardListDataSource != null && cardListDataSource.floating_buttons.size() > 0) {
                        for (int i = 0; i < cardListDataSource.floating_buttons.size(); i++) {
                            InputWidgetDataSource cardsDataSource = cardListDataSource.floating_buttons.get(i);
                            CustomDialogModel mCustomDialogModel = new CustomDialogModel();
                            mCustomDialogModel.setTitle(cardsDataSource.getTitle());
                            if (cardsDataSource.icon != null) {
                                // An unknown icon name returns 0, and the item is left without an
                                // image.
                                int iconId = getResources().getIdentifier(cardsDataSource.icon, "mipmap", getPackageName());
                                if (iconId != 0) {
                                    mCustomDialogModel.setImage(iconId);
                                }
                            }
                            mCustomDialogModel.setInputWidgetDataSource(cardListDataSource.floating_buttons.get(i));
                            bottomBarFloatingButtonsInShowMoreCustomDialogModels.add(mCustomDialogModel);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void generateBottomBarDynamicButtons(String json) {

        if (json != null) {
            try {

                JSONObject mJsonObject = new JSONObject(json);

                if (mJsonObject.has("bottom_bar")) {
                    //model class
                    ApiResponseSource responseSource = new Gson().fromJson(mJsonObject.toString(), ApiResponseSource.class);

                    if (responseSource.bottom_bar != null) {
                        for (BottomBarModal source : responseSource.bottom_bar) {
                            CustomDialogModel mCustomDialogModel = new CustomDialogModel();
                            mCustomDialogModel.setTitle(source.getTitle());

                            //icons
                            if (source.getIcon() != null) {
                                // getIdentifier returns 0 when no mipmap has that name, and then
                                // the open-in-browser icon is used instead.
                                int iconId = getResources().getIdentifier(source.getIcon(), "mipmap", getPackageName());
                                if (iconId != 0) {
                                    mCustomDialogModel.setImage(iconId);
                                } else { //default
                                    iconId = getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName());
                                    mCustomDialogModel.setImage(iconId);
                                }
                            } else { //default
                                int iconId = getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName());
                                mCustomDialogModel.setImage(iconId);
                            }

                            mCustomDialogModel.setUrl(source.getUrl());
                            mCustomDialogModel.setMethod(source.getMethod());
                            mCustomDialogModel.setJsonData(source.getJsonData());

                            // Entries are appended and the list is not cleared here, so parsing
                            // the same response twice adds the buttons again.
                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.add(mCustomDialogModel);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * duration is used only when isIndefinate is false, so the LENGTH_LONG starting value is
     * always replaced.
     */
    public void createSnackBar(String text, boolean isIndefinate, int duration) {
        int lengthInt = Snackbar.LENGTH_LONG;
        if (isIndefinate) {
            lengthInt = Snackbar.LENGTH_INDEFINITE;
        } else {
            lengthInt = duration;
        }

        snackbar = Snackbar.make(coordinatorLayout, text, lengthInt);
        snackbar.show();

        //adjust bottom card list margin to adjust snack bar above bottom navigation
        if (getCurrentFragment() instanceof CardsListFragment) {
            ((CardsListFragment) getCurrentFragment()).addBottomMarginToCardListView(50);
        }
    }


    public void dismissSnackBar(boolean isTransparentList) {

        if (snackbar != null && snackbar.isShown()) {

            //adjust bottom card list margin
            if (isTransparentList && getCurrentFragment() instanceof CardsListFragment) {
                // When the screen shows offline data the snackbar is kept visible and only the
                // margin is reset.
                if (((CardsListFragment) getCurrentFragment()).isCurrentScreenHasOfflineData()) {
                    ((CardsListFragment) getCurrentFragment()).addBottomMarginToCardListView(1);
                    return;
                }
                ((CardsListFragment) getCurrentFragment()).addBottomMarginToCardListView(1);
            }
            snackbar.dismiss();
        } else {

            //snackbar is not shown at the moment but the offline message is still needed
            if (getCurrentFragment() instanceof CardsListFragment && isTransparentList && ((CardsListFragment) getCurrentFragment()).isCurrentScreenHasOfflineData()) {
                // Because the snackbar is indefinite, the 5000 passed here has no effect.
                createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);
            }
        }
    }

    private void generateToolbarThemeData(String response) {
        Gson gson = new Gson();
        // This replaces the activity-wide apiResponseSource with the parsed response.
        apiResponseSource = gson.fromJson(response, ApiResponseSource.class);

        if (apiResponseSource.toolbar_theme != null) {
            // The array is sized to the list, and i advances once per element, so every slot is
            // filled. If toolbar_theme is null, toolBarTheme keeps its previous value.
            toolBarTheme = new ToolBarThemeDataSource[apiResponseSource.toolbar_theme.size()];
            int i = 0;
            for (ToolBarThemeDataSource source : apiResponseSource.toolbar_theme) {
                ToolBarThemeDataSource childData = new ToolBarThemeDataSource();
                childData.setImgUrl(source.getImgUrl());
                childData.setUrl(source.getUrl());
                childData.setMethod(source.getMethod());
                childData.setJsonData(source.getJsonData());
                toolBarTheme[i] = childData;
                i++;
            }
        }


    }

    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            // Only the first tag passed in is read.
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // This uses the message cached when the tag was discovered, so no connect call is
            // made. A blank or unformatted tag yields null.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                return null;
            }


            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                // Only well-known Text records are read. The first one that decodes is returned,
                // and an encoding failure moves on to the next record.
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TwigMe", "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {
         /*
         * Text record status byte:
         *
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */

            byte[] payload = record.getPayload();
            if (payload == null || payload.length == 0) {
                return null;
            }

            // Get the Text Encoding
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // Get the Language Code
            int languageCodeLength = payload[0] & 0x3F;
            // The status byte plus the language code must fit in the payload before any text can
            // be read. For example, a status byte of 0x02 means a 2-byte language code, so the
            // text starts at offset 3, and a 7-byte payload leaves 4 bytes of text.
            if (languageCodeLength + 1 > payload.length) {
                return null;
            }

            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {

                String tag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(result);
                if (tag != null) {
                    //clear old tag if any
                    scannedTagIDs.clear();
                    //set muli tag
                    addTag(tag);
                    refresh(Constants.BASECARD_URL, "POST", false, false);
                } else {
                    Utils.showToast(MainActivity.this, "Not TwigMe NFC " + result);
                }

            } else {
                Log.e("TwigMe", " after nfc scan found data is null");
            }
        }

    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * The transaction is only modified here, and the caller is left to commit it.
     */
    private void hideCalendarCard(FragmentTransaction mFragmentTransaction1) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (currentFragment instanceof CalendarFragment) {
            mFragmentTransaction1.hide(currentFragment);
        }
    }

    public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String parentFolder = params[0];
            String currentIndex = params[1];
            // params[1] must be a decimal integer string, or parseInt throws.
            deleteDirectory(new File(parentFolder), Integer.parseInt(currentIndex));
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }


        @Override
        protected void onPostExecute(String file_url) {


        }

    }


    public class DownloadImageForCache extends AsyncTask<String, String, String> {

        String download_img_remote_path;
        String downloaded_img_local_path, download_img_root_folder_type;
        String downloaded_img_local_path_folder;
        Activity parentActivity;
        boolean isSuccess = false;


        public DownloadImageForCache(Activity activity) {

            this.parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            int count;
            HttpURLConnection conection = null;
            try {
                // Arguments are expected in this order: remote image URL, local folder, then
                // folder type.
                download_img_remote_path = urls[0];
                downloaded_img_local_path_folder = urls[1];
                download_img_root_folder_type = urls[2];

                URL url = new URL(download_img_remote_path);
                conection = (HttpURLConnection) url.openConnection();
                conection.setConnectTimeout(30000);
                conection.connect();

                conection.getContentLength();
                // download the file
                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                File directory = new File(downloaded_img_local_path_folder);


                // mkdirs also returns false when the folder already exists, so this only logs and
                // the download goes on.
                if (!directory.mkdirs()) {
                    Log.i("TwigMe", "Unable to create directory. Either it already exists or no SD card or no permissions.");
                }


                // The local file is named after the last segment of the URL path, so two URLs
                // ending in the same name write to the same file.
                String imageName = FilenameUtils.getName(download_img_remote_path);

                File imageFile = new File(directory, imageName);

                //Write the data into the file.
                OutputStream output_stream = new FileOutputStream(imageFile);

                byte data[] = new byte[1024];

                while ((count = inputStream.read(data)) != -1) {
                    // writing data to file
                    output_stream.write(data, 0, count);
                }
                output_stream.flush();

                // closing streams
                output_stream.close();
                inputStream.close();
                downloaded_img_local_path = imageFile.getAbsolutePath();
                // isSuccess becomes true only after both streams are closed, so a partial write is
                // reported as a failure.
                isSuccess = true;

            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
                isSuccess = false;
            } catch (Exception e) {
                Log.e("TwigMe", e.getMessage());
                e.printStackTrace();
                isSuccess = false;
            } finally {
                // Runs on both success and failure so the connection is always released.
                if (conection != null) {
                    conection.disconnect();
                }
            }


            return null;


        }


        @Override
        protected void onPostExecute(String file_url) {


            // On success the cached local file is shown. On failure the remote URL is loaded
            // directly so the image still appears. Type names are matched case-insensitively, and
            // any other type loads nothing.
            if (isSuccess) { // download is success
                Uri imageUri = Uri.fromFile(new File(downloaded_img_local_path));
                //update imageview from local path

                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
                }
            } else {

                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(toolbarBackgroundImageTarget);
                }


            }


        }

    }

    private void showRequestProgressScreen() {

        try {
            // These keys feed the no-results screen. expandToolBar below still runs if building
            // the JSON fails.
            JSONObject mFirstScreenJson = new JSONObject();
            mFirstScreenJson.put("no_results_pri_text", getString(R.string.onTimeOutShowPriMessage));
            mFirstScreenJson.put("no_results_sec_text", getString(R.string.onTimeOutShowSecMessage));
            mFirstScreenJson.put("no_results_img", "ic_action_history");

            showNoResultsFound(mFirstScreenJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        expandToolBar(false);
    }


    public String getOtherTitle() {
        return otherTitle;
    }


    public void setOtherTitle(String otherTitle) {
        this.otherTitle = otherTitle;
    }


    public HeaderView getToolbarHeaderView() {
        return toolbarHeaderView;
    }

    /**
     * Always false for this activity.
     */
    public boolean isDashBoardOfApp() {
        return false;
    }
}
