/*
 * Turns a tap on one options-menu item into the action its InputWidgetDataSource describes, by
 * switching on the item's action type string. Depending on that type it calls back into the
 * hosting activity (MainActivity, ShowCardsActivity or InteractionActivity) to reload or redirect,
 * starts an in-app screen with extras copied from the data source, fires a system Intent, or calls
 * the API directly. Many branches act only when the host is a particular activity class and
 * otherwise do nothing. Screens started for a result report back to the host's onActivityResult
 * under the request code passed here. The TOGGLE branch writes its new state back into the shared
 * data source so the next tap on the same item starts from it, and checkAndApplyShortcutImage is
 * reached only from the native shortcut branch.
 */
package me.twig.twigme.listeners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.Button;

import com.google.gson.Gson;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.payuui.Activity.PayUBaseActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.R;
import me.twig.twigme.activities.CreateFormActivity;
import me.twig.twigme.activities.FastScanActivity;
import me.twig.twigme.activities.FastScanAttendanceActivity;
import me.twig.twigme.activities.GetLocationActivity;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.LTTrackLocationActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.activities.PaymentActivity;
import me.twig.twigme.activities.PermissionManagerActivity;
import me.twig.twigme.activities.ProductAddEditActivity;
import me.twig.twigme.activities.ScanActivity;
import me.twig.twigme.activities.SearchActivity;
import me.twig.twigme.activities.SetGeoFenceLocationActivity;
import me.twig.twigme.activities.ShareMakeShowDownloadQRActivity;
import me.twig.twigme.activities.ShowCardsActivity;
import me.twig.twigme.activities.SubmitFormActivity;
import me.twig.twigme.activities.TableReportActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.NativeActionDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.DownloadShortcutImageFromURL;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Each instance is bound to one menu item's data source, so state that TOGGLE changes (data, next
 * value, next icon) carries over between taps on that item.
 */
public class MenuItemActionsListener implements MenuItem.OnMenuItemClickListener {

    /**
     * Used for string resources, toasts, SharedPreferences-free lookups such as StoredData, and
     * the permission check in checkAndApplyShortcutImage.
     */
    Context context;
    /**
     * The host activity; its runtime class decides which branch of a given action type runs, and
     * it is the activity that starts every Intent here.
     */
    Activity parentActivity;
    /**
     * The item's configuration read by every branch; TOGGLE also writes back into it.
     */
    InputWidgetDataSource inputWidgetDataSource;

    /**
     * Only stores the three references; every branch of onMenuItemClick reads
     * inputWidgetDataSource first, so it must not be null.
     */
    public MenuItemActionsListener(Context context, Activity parentActivity, InputWidgetDataSource inputWidgetDataSource) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.inputWidgetDataSource = inputWidgetDataSource;
    }

    /**
     * Returns true on every path that reaches a return, which tells the menu framework the click
     * was consumed and stops it from handling the item any other way.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A switch on a String throws on a null actionType; an unknown type falls to default and
        // does nothing.
        switch (inputWidgetDataSource.actionType) {
            // Reloads the host with the item's URL; unlike FETCH there is no day-view filter,
            // time-zone or same-page handling here.
            case "ON_DEMAND":
                String ondemandUrl = inputWidgetDataSource.actionUrl;
                // The method is upper-cased before use, so "get" and "GET" behave the same; a null
                // method throws here.
                String ondemandMethod = inputWidgetDataSource.method.toUpperCase();
                if (parentActivity instanceof MainActivity) {
                    // When history is to be skipped the request is packed into one JSON string and
                    // handed to fetchRedirectData instead of refresh, so the host decides how to
                    // load it without adding a history entry.
                    if (inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            // The object ends up as {"url":..., "method":"POST",
                            // "do_not_store_in_history":true, "jsonData":...}, with jsonData
                            // present only when the item carries data.
                            JSONObject redirectObj = new JSONObject();
                            redirectObj.put("url", ondemandUrl);
                            redirectObj.put("method", ondemandMethod);
                            redirectObj.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());
                            if (inputWidgetDataSource.data != null) {
                                redirectObj.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity) parentActivity).fetchRedirectData(false, false, redirectObj.toString());
                        } catch (Exception e) {
                            // A failure while building the JSON is only logged; the host is then
                            // not asked to load anything.
                            e.printStackTrace();
                        }
                    } else {
                        // The data-carrying call passes true for its first flag, while the call
                        // without data passes false.
                        if (inputWidgetDataSource.data != null) {
                            ((MainActivity) parentActivity).refresh(ondemandUrl, ondemandMethod, inputWidgetDataSource.data, true, false);
                        } else {
                            ((MainActivity) parentActivity).refresh(ondemandUrl, ondemandMethod, false, false);
                        }
                    }
                } else if (parentActivity instanceof ShowCardsActivity) {
                    // ShowCardsActivity has no history option here; it always gets false for both
                    // flags.
                    if (inputWidgetDataSource.data != null) {
                        ((ShowCardsActivity) parentActivity).refresh(ondemandUrl, ondemandMethod, inputWidgetDataSource.data, false, false);
                    } else {
                        ((ShowCardsActivity) parentActivity).refresh(ondemandUrl, ondemandMethod, false, false);
                    }
                }
                // Hosts other than MainActivity and ShowCardsActivity ignore ON_DEMAND.
                break;
            // Opens the location picker pre-filled from a "locationData" string of the form
            // "lat,lng" inside the item's JSON data.
            case "SET_LOCATION":
                String location = "";
                try {
                    // A null or malformed data string, or a missing key, lands in the catch and
                    // leaves location as the empty string.
                    JSONObject dataObj = new JSONObject(inputWidgetDataSource.data);
                    location = dataObj.getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                Intent mapsIntent = new Intent(parentActivity, GetLocationActivity.class);
                mapsIntent.putExtra("location", location);
                try {
                    // The string is split at the first comma: "12.97,77.59" gives lat 12.97 and
                    // lng 77.59. With no comma indexOf returns -1, substring throws, and only the
                    // raw "location" extra is sent; neither lat nor lng is set, since lat is
                    // parsed and put first and then lng fails, or lat fails first.
                    mapsIntent.putExtra("lat", Double.parseDouble(location.substring(0, location.indexOf(","))));
                    mapsIntent.putExtra("lng", Double.parseDouble(location.substring(location.indexOf(",") + 1)));
                } catch (Exception e) {
                    Log.i("TwigMe", "Invalid location data");
                }
                // URL and method go along unchanged (not upper-cased) so the picker can send the
                // chosen location itself.
                mapsIntent.putExtra("url", inputWidgetDataSource.actionUrl);
                mapsIntent.putExtra("method", inputWidgetDataSource.method);
                if (parentActivity instanceof MainActivity) {
                    // Only a MainActivity host opens the picker; its result returns to
                    // MainActivity under request code 1000.
                    parentActivity.startActivityForResult(mapsIntent, 1000);
                }
                break;
            // Saves the action needed to start location sharing, then asks MainActivity to check
            // whether tracking may begin.
            case "SHARE_LOCATION":
                if (parentActivity instanceof  MainActivity) {
                    try {
                        // Stored shape:
                        // {"share_location":true,"startUrl":...,"startMethod":...,"data":...}.
                        JSONObject startActionData = new JSONObject();
                        startActionData.put("share_location",true);
                        startActionData.put("startUrl",inputWidgetDataSource.getActionUrl());
                        startActionData.put("startMethod",inputWidgetDataSource.getMethod());
                        startActionData.put("data",inputWidgetDataSource.getData());
                        // The JSON is kept under the key SHARE_LOCATION_ACTION_DATA in a private
                        // preferences file of the same name, so it outlives this listener.
                        SharedPreferences prefs = parentActivity.getSharedPreferences("SHARE_LOCATION_ACTION_DATA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("SHARE_LOCATION_ACTION_DATA", startActionData.toString());
                        // commit() writes synchronously, so the stored action is in place before
                        // canTrackLocation is called on the next line.
                        editor.commit();
                        ((MainActivity) parentActivity).canTrackLocation();
                    } catch (Exception e){
                        // Any failure is only logged; canTrackLocation is then skipped because it
                        // sits inside the same try.
                        e.printStackTrace();
                    }
                }
                break;
            // Opens the geofence editor with the action to call plus the existing fence data from
            // getGeoFenceData.
            case "SET_GEOFENCE":
                Intent geofenceIntent = new Intent(parentActivity, SetGeoFenceLocationActivity.class);

                geofenceIntent.putExtra("url", inputWidgetDataSource.actionUrl);
                geofenceIntent.putExtra("method", inputWidgetDataSource.method);
                geofenceIntent.putExtra("data", inputWidgetDataSource.data);
                geofenceIntent.putExtra("fenceData", inputWidgetDataSource.getGeoFenceData());

                if (parentActivity instanceof MainActivity) {
                    // Started only from MainActivity, which receives the result under request code
                    // 927.
                    parentActivity.startActivityForResult(geofenceIntent, 927);
                }
                break;
            // Opens the tracking screen in line-only mode with the raw data; this works from any
            // host.
            case "PLOT_LOCATION_LINE":
                try {
                    Intent lineIntent = new Intent(parentActivity, LTTrackLocationActivity.class);
                    lineIntent.putExtra("data", inputWidgetDataSource.getData());
                    lineIntent.putExtra("isShowOnlyLine", true);
                    parentActivity.startActivity(lineIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "GET_DIRECTIONS":
                // location was declared in the SET_LOCATION case and is still in scope here, but
                // not definitely assigned on this path, so it must be assigned before use.
                location = null;
                try {
                    // Same "locationData" lookup as SET_LOCATION; on failure location stays null.
                    JSONObject dataObj = new JSONObject(inputWidgetDataSource.data);
                    location = dataObj.getString("locationData");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                // The location text is appended as the navigation query and the Intent is bound to
                // the maps app package, so no app chooser appears.
                Uri directionsUri = Uri.parse("google.navigation:q=" + location);
                Intent directionsIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
                directionsIntent.setPackage("com.google.android.apps.maps");
                if (parentActivity instanceof MainActivity) {
                    parentActivity.startActivity(directionsIntent);
                }
                break;
            // Opens a chat with the contact named by "emailto" and "nameto" in the item data,
            // creating the local contact and chat room on first use.
            case "MESSAGE":
                String email = null;
                String name=null;
                try {
                    JSONObject dataObj = new JSONObject(inputWidgetDataSource.data);
                    // If "emailto" is missing both values stay null; if only "nameto" is missing,
                    // email is set and name stays null.
                    email = dataObj.getString("emailto");
                    name = dataObj.getString("nameto");
                } catch (Exception e) {
                    Log.i("TwigMe", "JSON syntax error");
                }
                Log.d("TwigMe","Inside menuactionlistener");
                // The signed-in user's name from StoredData scopes the contact lookup, so the same
                // email under two users gives two contacts.
                String current_user=StoredData.get(context,"uname");
                if(current_user!=null)
                {
                    Log.d("TwigMe","User email is "+current_user);

                }
                else
                    current_user=null;
                MessageDatabaseHelper dataBaseHelper = new MessageDatabaseHelper(parentActivity);
                // The helper is opened before and closed after all lookups and inserts, and before
                // MessageActivity is started.
                dataBaseHelper.open();
                // A result of -1 is treated as "no such contact yet".
                long id = dataBaseHelper.get_contact_id(current_user, email);
                Log.d("TwigMe","Id is " + id);
                //check if contact already exists in the database, if not create a new entry
                if (id == -1) {
                    // After inserting, the id is read again by (user, email) so the chat screen
                    // gets the id the lookup will find next time; contact_id is only logged.
                    long contact_id = dataBaseHelper.createEntryContact(current_user, name, null, email, null);
                    id = dataBaseHelper.get_contact_id(current_user, email);
                    Log.d("TwigMe"," Entry done in contact table -" + contact_id + "  , " + id);
                    Date current = new Date();
                    // The chat room is named after the recipient and stamped with the current time
                    // in a 12-hour format with an AM/PM marker in the device locale.
                    long r = dataBaseHelper.createChatroomEntry(name, new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault()).format(current));
                    Log.d("TwigMe"," Entry done in chat room table -" + r);
                }
                dataBaseHelper.close();
                Intent i = new Intent(parentActivity, MessageActivity.class);
                // These extra keys, including the ones with spaces, are the names MessageActivity
                // must read.
                i.putExtra("Contact ID", id);
                i.putExtra("Chat Room Name",name);
                i.putExtra("emailfrom",email);
                if (parentActivity instanceof MainActivity) {
                    // Only a MainActivity host opens the chat, although the database entries above
                    // are created for any host.
                    parentActivity.startActivity(i); //msgActivity
                }
                break;
            case "CLOSE_POPUP":
                // Only an InteractionActivity host has a popup to close; other hosts ignore this
                // action.
                if(parentActivity instanceof InteractionActivity) {
                    ((InteractionActivity) parentActivity).closeCustomPopup();
                }
                break;
            // Loads the item's URL; InteractionActivity runs it as an API call, while MainActivity
            // may add a calendar filter, skip history, send the time zone or load on the same
            // page.
            case "FETCH":
                String url = inputWidgetDataSource.actionUrl;
                String method = inputWidgetDataSource.method.toUpperCase();

                if(parentActivity instanceof InteractionActivity) {
                    if (inputWidgetDataSource.data != null) {
                        ((InteractionActivity) parentActivity).executeAPI(url, method, inputWidgetDataSource.data, inputWidgetDataSource.actionType);
                    } else {
                        ((InteractionActivity) parentActivity).executeAPI(url, method, null, inputWidgetDataSource.actionType);
                    }
                } else if (parentActivity instanceof MainActivity) {
                    // For day-view items on a calendar screen, the selected day and the calendar's
                    // interval are added to the URL as a JSON "filter" query parameter.
                    if (inputWidgetDataSource.isShowInDayView()) {
                        try {
                            Fragment currentFragment = ((MainActivity)parentActivity).getCurrentFragment();
                            if (currentFragment instanceof CalendarFragment) {
                                Date currentSelectedDay = ((CalendarFragment) currentFragment).getCurrentDate();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentSelectedDay);
                                JSONObject filterJsonObj = new JSONObject();
                                filterJsonObj.put("year", calendar.get(Calendar.YEAR));
                                // Calendar.MONTH counts from 0, so a day selected in March is sent
                                // as month 3.
                                filterJsonObj.put("month", (calendar.get(Calendar.MONTH) + 1));
                                filterJsonObj.put("day", calendar.get(Calendar.DAY_OF_MONTH));
                                filterJsonObj.put("interval",((CalendarFragment) currentFragment).getInterval());
                                // The separator depends on whether the URL already has a query:
                                // "/events" becomes "/events?filter=...", "/events?page=2" becomes
                                // "/events?page=2&filter=...". The JSON is URL-encoded as UTF-8.
                                if (Uri.parse(url).getQueryParameterNames().size() == 0) {
                                    url = url.concat("?filter=").concat(URLEncoder.encode(filterJsonObj.toString(), "UTF-8"));
                                } else {
                                    url = url.concat("&filter=").concat(URLEncoder.encode(filterJsonObj.toString(), "UTF-8"));
                                }
                            }
                        } catch (Exception e) {
                            // url is only reassigned after encoding succeeds, so on any failure,
                            // or when the current fragment is not a CalendarFragment, the request
                            // goes out without the filter.
                            e.printStackTrace();
                        }
                    }
                    // The redirect path carries the possibly filtered url, in the same JSON shape
                    // as ON_DEMAND.
                    if (inputWidgetDataSource.getDoNotStoreInHistory()) {
                        try {
                            JSONObject redirectObj = new JSONObject();
                            redirectObj.put("url", url);
                            redirectObj.put("method", method);
                            redirectObj.put("do_not_store_in_history", inputWidgetDataSource.getDoNotStoreInHistory());
                            if (inputWidgetDataSource.data != null) {
                                redirectObj.put("jsonData", inputWidgetDataSource.data);
                            }
                            ((MainActivity) parentActivity).fetchRedirectData(false, false, redirectObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The time-zone request adds a fourth argument {"sendTimeZone":true} to
                        // refresh; null is passed when the item has no data.
                        if (inputWidgetDataSource.getSendTimeZone()) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("sendTimeZone", true);
                                // isFetchOnSamePage selects the first boolean: true to load into
                                // the current page, false otherwise.
                                if (inputWidgetDataSource.isFetchOnSamePage()) {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, jsonObject.toString(), true, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(url, method, null, jsonObject.toString(), true, false);
                                    }
                                } else {
                                    if (inputWidgetDataSource.data != null) {
                                        ((MainActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, jsonObject.toString(), false, false);
                                    } else {
                                        ((MainActivity) parentActivity).refresh(url, method, null, jsonObject.toString(), false, false);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (inputWidgetDataSource.isFetchOnSamePage()) {
                            // Without the time-zone flag the same same-page choice picks between
                            // the refresh overloads with or without data.
                            if (inputWidgetDataSource.data != null) {
                                ((MainActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, true, false);
                            } else {
                                ((MainActivity) parentActivity).refresh(url, method, true, false);
                            }
                        } else {
                            if (inputWidgetDataSource.data != null) {
                                ((MainActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, false, false);
                            } else {
                                ((MainActivity) parentActivity).refresh(url, method, false, false);
                            }
                        }
                    }
                } else if (parentActivity instanceof  ShowCardsActivity) {
                    // From ShowCardsActivity the filter, history and time-zone options are not
                    // applied; both flags are always false.
                    if (inputWidgetDataSource.data != null) {
                        ((ShowCardsActivity) parentActivity).refresh(url, method, inputWidgetDataSource.data, false, false);
                    } else {
                        ((ShowCardsActivity) parentActivity).refresh(url, method, false, false);
                    }
                }
                break;
            // Identical to ON_DEMAND without the history option: the host reloads with the item's
            // URL, method and optional data.
            case "CUSTOMIZE_CARDS":
                String apiurl = inputWidgetDataSource.actionUrl;
                String apimethod = inputWidgetDataSource.method.toUpperCase();
                if (parentActivity instanceof MainActivity) {
                    if (inputWidgetDataSource.data != null) {
                        ((MainActivity) parentActivity).refresh(apiurl, apimethod, inputWidgetDataSource.data, false, false);
                    } else {
                        ((MainActivity) parentActivity).refresh(apiurl, apimethod, false, false);
                    }
                }else if (parentActivity instanceof ShowCardsActivity) {
                    if (inputWidgetDataSource.data != null) {
                        ((ShowCardsActivity) parentActivity).refresh(apiurl, apimethod, inputWidgetDataSource.data, false, false);
                    } else {
                        ((ShowCardsActivity) parentActivity).refresh(apiurl, apimethod, false, false);
                    }
                }

                break;
            case "ADD_PRODUCT":
                // Opens the product editor with the item data as the widget definition; it starts
                // from any host, and only MainActivity adds its selected context data.
                Intent addProductIntent = new Intent(parentActivity, ProductAddEditActivity.class);
                addProductIntent.putExtra("PRODUCT_WIDGETS",inputWidgetDataSource.data);
                if(parentActivity instanceof MainActivity){
                    addProductIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                }
                // The editor reports back under request code 924.
                parentActivity.startActivityForResult(addProductIntent,924);
                // overridePendingTransition applies to the transition just started, so it must
                // follow startActivityForResult directly.
                parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case "EDIT_PRODUCT":
                // Editing needs the product data; without it nothing opens.
                if(inputWidgetDataSource.data != null) {
                    Intent editProductIntent = new Intent(parentActivity, ProductAddEditActivity.class);
                    editProductIntent.putExtra("PRODUCT_WIDGETS", inputWidgetDataSource.data);
                    if(parentActivity instanceof MainActivity) {
                        editProductIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(editProductIntent, 924);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;
            case "SEARCH":
                // The search configuration object is serialized to JSON with Gson so it can travel
                // as a String extra.
                if (inputWidgetDataSource.getSearchData() != null) {
                    Intent searchIntent = new Intent(parentActivity, SearchActivity.class);
                    Gson gson = new Gson();
                    searchIntent.putExtra("SEARCH_DATA", gson.toJson(inputWidgetDataSource.getSearchData()));
                    if (parentActivity instanceof MainActivity) {
                        searchIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivity(searchIntent);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                break;

            // Opens the table report with the item data passed through Utils.gzip; the result
            // returns under request code 909.
            case "SHOW_TABLE":
                try {
                    Intent tableReportintent = new Intent(parentActivity, TableReportActivity.class);
                    tableReportintent.putExtra("TABLE", Utils.gzip(inputWidgetDataSource.getData()));
                    if (parentActivity instanceof MainActivity) {
                        tableReportintent.putExtra("userContext", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    }
                    parentActivity.startActivityForResult(tableReportintent, 909);
                    parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                } catch (Exception e) {
                    // If Utils.gzip or anything else in the block throws, no screen opens and the
                    // error is only logged.
                    e.printStackTrace();
                }
                break;
            // Serializes the whole data source with Gson, passes it through Utils.gzip, and opens
            // InteractionActivity to collect the item's inputs; nothing happens if there are no
            // inputs.
            case "INPUT":
                try {
                    if (inputWidgetDataSource.inputs != null && inputWidgetDataSource.inputs.length > 0) {
                        Intent inputIntent = new Intent(parentActivity, InteractionActivity.class);
                        inputIntent.putExtra("INPUT_WIDGETS", Utils.gzip(new Gson().toJson(inputWidgetDataSource)));
                        if (parentActivity instanceof MainActivity) {
                            inputIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        }
                        // Only these four host classes start the screen; for any other host the
                        // Intent is built and dropped.
                        if (parentActivity instanceof MainActivity
                                || parentActivity instanceof ShowCardsActivity
                                || parentActivity instanceof ScanActivity
                                || parentActivity instanceof ImageDetailActivity) {
                            parentActivity.startActivityForResult(inputIntent, 909);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Same as INPUT, but with request code 910 so the host can tell the two apart, and
            // without ImageDetailActivity among the allowed hosts.
            case "INPUT_FETCH":
                try {
                    if (inputWidgetDataSource.inputs != null && inputWidgetDataSource.inputs.length > 0) {
                        Intent inputIntent = new Intent(parentActivity, InteractionActivity.class);
                        inputIntent.putExtra("INPUT_WIDGETS", Utils.gzip(new Gson().toJson(inputWidgetDataSource)));
                        if (parentActivity instanceof MainActivity) {
                            inputIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                        }
                        if (parentActivity instanceof MainActivity
                                || parentActivity instanceof ShowCardsActivity
                                || parentActivity instanceof ScanActivity) {
                            parentActivity.startActivityForResult(inputIntent, 910);
                            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Runs a platform or in-app action named by actionNative, for the same four host
            // classes as INPUT; the item data, when present, is parsed into NativeActionDataModel
            // for the cases that need it.
            case "NATIVE":
            {
                if (parentActivity instanceof MainActivity || parentActivity instanceof ShowCardsActivity
                        || parentActivity instanceof ScanActivity
                        || parentActivity instanceof ImageDetailActivity) {

                    boolean ack = false;
                    // This Intent, with its action set to the native name, is used only by the
                    // INSERT_OR_EDIT case; the other cases build their own.
                    Intent intent = new Intent();
                    final String actionName = inputWidgetDataSource.actionNative;
                    intent.setAction(actionName);
                    NativeActionDataModel nativeActionData = null;
                    if (inputWidgetDataSource.data != null) {
                        Gson gson = new Gson();
                        // nativeActionData stays null when the item has no data, and every case
                        // that reads it checks for null first.
                        nativeActionData = gson.fromJson(inputWidgetDataSource.data, NativeActionDataModel.class);
                    }
                    switch (inputWidgetDataSource.actionNative) {

                        // Tries the Wi-Fi display settings screen first; ack records success so
                        // the cast settings screen is tried only as a fallback.
                        case "android.intent.action.CAST":
                            try {
                                parentActivity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                                ack = true;
                            } catch (ActivityNotFoundException activityException) {
                                activityException.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!ack) {
                                try {
                                    parentActivity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                                } catch (Exception e) {
                                    // A toast is shown only when both settings screens fail to
                                    // open.
                                    Utils.showToast(context, context.getResources().getString(R.string.castScreenNotSupported));
                                }
                            }
                            break;
                        case "android.intent.action.INSERT":
                            if (inputWidgetDataSource.data != null) {
                                Gson gson = new Gson();
                                // The data is read as a WeekViewEvent; the calendar Intent is
                                // built from its start, end, title and optional description and
                                // location.
                                WeekViewEvent event = gson.fromJson(inputWidgetDataSource.data, WeekViewEvent.class);
                                if (event != null) {
                                    try {
                                        // Both times are passed through Utils.convertDateTimeLocal
                                        // with the same input and output pattern, then parsed with
                                        // that pattern to get epoch milliseconds for the calendar
                                        // extras.
                                        String formattedStartDate = Utils.convertDateTimeLocal(event.getStartDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");
                                        String formattedEndDate = Utils.convertDateTimeLocal(event.getEndDateTime(),"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss");
                                        Calendar beginTime = Calendar.getInstance();
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        beginTime.setTime(format.parse(formattedStartDate));
                                        Calendar endTime = Calendar.getInstance();
                                        endTime.setTime(format.parse(formattedEndDate));

                                        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
                                        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
                                        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
                                        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
                                        calendarIntent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
                                        if (event.getDescription() != null) {
                                            calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
                                        }
                                        if (event.getLocation() != null) {
                                            calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                                        }
                                        // The comparison is exact and case-sensitive, so only
                                        // "YES" marks the event as all-day.
                                        if (event.getAllDayStr().equals("YES")) {
                                            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                                        }
                                        parentActivity.startActivity(calendarIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        case "android.intent.action.DOWNLOAD":
                            if (nativeActionData!=null) {
                                // Downloads go through PermissionManagerActivity, which receives
                                // both storage permissions, the reason text, the file URL and the
                                // file name, and reports back under request code 205.
                                Intent permissionIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                                permissionIntent.putExtra("permissionNames", new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                                permissionIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                                permissionIntent.putExtra("url", nativeActionData.url);
                                permissionIntent.putExtra("fileName", nativeActionData.filename);
                                parentActivity.startActivityForResult(permissionIntent, 205);
                            }
                            break;
                        case "android.intent.action.EMAIL":
                            if (nativeActionData != null) {
                                // The message/rfc822 type limits the chooser to email apps;
                                // recipients, subject and body come from the parsed data.
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, nativeActionData.emailIds);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, nativeActionData.emailSubject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, nativeActionData.emailBody);
                                try {
                                    parentActivity.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.sendEmail)));
                                } catch (ActivityNotFoundException e) {
                                    // When no app can take the Intent, a toast explains that no
                                    // email client is installed.
                                    Utils.showToast(parentActivity, context.getResources().getString(R.string.emailClientNotInstalled));
                                }
                            }
                            break;
                        case "android.intent.action.INSERT_OR_EDIT":
                            if (nativeActionData != null) {
                                // Reuses the Intent whose action is INSERT_OR_EDIT; the contact
                                // item type makes the contacts app offer a new or existing
                                // contact, pre-filled with a mobile phone and a work email.
                                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.NAME, nativeActionData.name);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, nativeActionData.telephone);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, nativeActionData.email);
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                                parentActivity.startActivity(intent);
                            }
                            break;
                        case "android.intent.action.DIAL":
                            if (nativeActionData != null) {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // does not place the call.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nativeActionData.telephone));
                                parentActivity.startActivity(dialIntent);
                            }
                            break;
                        case "android.intent.action.BACK":
                            // Same as the user pressing back in the host.
                            parentActivity.onBackPressed();
                            break;
                        // Intent.ACTION_SEND is "android.intent.action.SEND"; instead of a system
                        // share sheet it opens the app's own share screen, passing the share text
                        // under the "url" key and the name as the file name.
                        case Intent.ACTION_SEND:
                            if (nativeActionData != null) {
                                Intent sendIntent = new Intent(parentActivity, ShareMakeShowDownloadQRActivity.class);
                                sendIntent.putExtra("url", nativeActionData.shareText);
                                sendIntent.putExtra("file_name", nativeActionData.name);
                                sendIntent.putExtra("intentName",actionName);
                                parentActivity.startActivity(sendIntent);
                            }
                            break;
                        case "android.intent.action.SENDTO":
                            if (nativeActionData != null) {
                                // Despite the SENDTO name, an ACTION_VIEW on an sms: URI is used,
                                // with the message text in the "sms_body" extra.
                                Intent textIntent = new Intent(Intent.ACTION_VIEW);
                                textIntent.setData(Uri.parse("sms:" + nativeActionData.telephone));
                                textIntent.putExtra("sms_body", nativeActionData.shareText);
                                parentActivity.startActivity(textIntent);
                            }
                            break;
                        case "android.intent.action.CREATE_SHORTCUT":
                            if (nativeActionData != null) {
                                // With a non-empty image URL the shortcut icon comes from that
                                // image through checkAndApplyShortcutImage; otherwise the app
                                // launcher icon is used straight away.
                                if(nativeActionData.imgurl!=null && !nativeActionData.imgurl.equals("")){
                                    checkAndApplyShortcutImage(nativeActionData.imgurl);
                                }else {
                                    // The shortcut reopens MainActivity with the URL, method and
                                    // JSON data as extras so it can load that page at launch.
                                    Intent shortcutIntent = new Intent(parentActivity, MainActivity.class);
                                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                                    shortcutIntent.putExtra("url", nativeActionData.url);
                                    shortcutIntent.putExtra("method", nativeActionData.method);
                                    shortcutIntent.putExtra("jsondata", nativeActionData.jsondata);
                                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(parentActivity, R.mipmap.ic_launcher);
                                    Intent intent1 = new Intent();
                                    intent1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                    intent1.putExtra(Intent.EXTRA_SHORTCUT_NAME, nativeActionData.name);
                                    intent1.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                                    // The shortcut is requested through the launcher's install
                                    // broadcast; the toast is shown after sending, whether or not
                                    // a launcher acts on it.
                                    intent1.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                    parentActivity.sendBroadcast(intent1);
                                    Utils.showToast(parentActivity, context.getResources().getString(R.string.shortcutCreated));
                                }
                            }
                            break;

                    }
                }
            }
            break;
            // Flips a boolean "currentvalue" in the item data, updates the icon or title at once,
            // and sends the request; on failure the data and the visible state are put back.
            case "TOGGLE":
                Log.i("TwigMe", "JSON DATA" + inputWidgetDataSource.data);
                JSONObject dataObj = new JSONObject();
                // The data before the tap is kept so the failure callback can restore it exactly.
                final String dataBeforeTap = inputWidgetDataSource.data;
                boolean nextPosition = false;
                boolean currentPosition = false;
                try {
                    // When only the data is to be sent, the request body starts as a copy of the
                    // item data; otherwise it holds just "currentvalue".
                    if (inputWidgetDataSource.isToggleSendOnlyData()) {
                        dataObj = new JSONObject(inputWidgetDataSource.data);
                    }
                    JSONObject jsonObject = new JSONObject(inputWidgetDataSource.data);
                    currentPosition = jsonObject.getBoolean("currentvalue");
                    nextPosition = !currentPosition;
                    // For data {"currentvalue":false,"id":7}, the body becomes
                    // {"currentvalue":true,"id":7} when only the data is sent, or
                    // {"currentvalue":true} otherwise.
                    dataObj.put("currentvalue", nextPosition);
                    // The data holds the value the item now shows, so the next tap sends the other.
                    inputWidgetDataSource.data = jsonObject.put("currentvalue", nextPosition).toString();
                } catch (Exception e) {
                    // A missing or non-boolean "currentvalue" leaves currentPosition false; the
                    // request still goes out with dataObj as built up to that point.
                    Log.i("TwigMe", "JSON syntax error");
                }

                // Equivalent to setNextValue(!currentPosition): true when the item was off before
                // this tap.
                inputWidgetDataSource.setNextValue(!currentPosition ? true : false);

                //update the icon by the new resource image
                if (inputWidgetDataSource.icon != null) {
                    // The next icon is looked up by name among mipmap resources; 0 means no such
                    // resource, and then neither the icon nor nextIcon changes.
                    int resId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                    if (resId != 0) {
                        item.setIcon(resId);
                        // nextIcon alternates between icon and toggleIcon: with nextIcon equal to
                        // icon, the item shows icon and nextIcon becomes toggleIcon, ready for the
                        // next tap.
                        if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                        } else {
                            inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                        }
                    }
                } else { //change button text
                    // Without icons the title alternates: when it currently reads toggleTitle it
                    // goes back to title, otherwise it becomes toggleTitle.
                    if (String.valueOf(item.getTitle()).equals(inputWidgetDataSource.toggleTitle)) {
                        item.setTitle(inputWidgetDataSource.title);
                    } else {
                        item.setTitle(inputWidgetDataSource.toggleTitle);
                    }
                }
                // The call is asynchronous; the menu item and data source captured here are used
                // again when the callback runs.
                TwigmeAPI.fetch(parentActivity, inputWidgetDataSource.actionUrl, inputWidgetDataSource.method, dataObj.toString(), true, new TwigmeAPI.IAPICallback() {
                    @Override
                    public void success(TwigmeAPI.CallResult call) {
                        //successfully toggled
                        inputWidgetDataSource.setNextValue(!inputWidgetDataSource.getNextValue());

                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult call) {
                        Utils.showToast(parentActivity, "" + call.getFailureMessage());
                        inputWidgetDataSource.setNextValue(inputWidgetDataSource.getNextValue());
                        // The item data goes back to its value before the tap, so the next tap
                        // computes the same flip again.
                        inputWidgetDataSource.data = dataBeforeTap;
                        android.util.Log.i("TwigMe", call.getFailureMessage());
                        //toggle should be reverted
                        if (inputWidgetDataSource.icon != null) {
                            int resId = parentActivity.getResources().getIdentifier(inputWidgetDataSource.nextIcon, "mipmap", parentActivity.getPackageName());
                            if (resId != 0) {
                                item.setIcon(resId);
                                if (inputWidgetDataSource.nextIcon.equals(inputWidgetDataSource.icon)) {
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.toggleIcon);
                                } else {
                                    inputWidgetDataSource.setNextIcon(inputWidgetDataSource.icon);
                                }
                            }
                        } else { //change button text
                            if (String.valueOf(item.getTitle()).equals(inputWidgetDataSource.toggleTitle)) {
                                item.setTitle(inputWidgetDataSource.title);
                            } else {
                                item.setTitle(inputWidgetDataSource.toggleTitle);
                            }
                        }
                    }
                });
                break;
            // Opens the fast scan screen; the item data is passed twice, as "jsondata" and as
            // "EXTRA_DATA".
            case "FAST_SCAN":
                String watsonurl = inputWidgetDataSource.actionUrl;
                String watsonmethod = inputWidgetDataSource.method.toUpperCase();
                String watsonjsondata = inputWidgetDataSource.data;
                String watsonScanTitle = inputWidgetDataSource.scanTitle;
                Intent fastScanIntent = new Intent(parentActivity, FastScanActivity.class);
                fastScanIntent.putExtra("url", watsonurl);
                fastScanIntent.putExtra("method", watsonmethod);
                fastScanIntent.putExtra("jsondata", watsonjsondata);
                fastScanIntent.putExtra("SCAN_TITLE", watsonScanTitle);
                fastScanIntent.putExtra("EXTRA_DATA",watsonjsondata);
                parentActivity.startActivity(fastScanIntent);
                break;
            // Like FAST_SCAN, plus a target action (URL, upper-cased method, data) for the
            // attendance screen to use; a null target method throws when upper-cased.
            case "FAST_SCAN_ATTENDANCE":
                String attendanceurl = inputWidgetDataSource.actionUrl;
                String attendancemethod = inputWidgetDataSource.method.toUpperCase();
                String attendancejsondata = inputWidgetDataSource.data;
                String attendanceTitle = inputWidgetDataSource.scanTitle;
                String targetActionUrl = inputWidgetDataSource.targetActionUrl;
                String targetActionMethod = inputWidgetDataSource.targetMethod.toUpperCase();
                String targetActionData = inputWidgetDataSource.targetJsondata;
                Intent fastScanAttendanceIntent = new Intent(parentActivity, FastScanAttendanceActivity.class);
                fastScanAttendanceIntent.putExtra("url", attendanceurl);
                fastScanAttendanceIntent.putExtra("method", attendancemethod);
                fastScanAttendanceIntent.putExtra("jsondata", attendancejsondata);
                fastScanAttendanceIntent.putExtra("targetActionUrl", targetActionUrl);
                fastScanAttendanceIntent.putExtra("targetActionMethod", targetActionMethod);
                fastScanAttendanceIntent.putExtra("targetActionData",targetActionData);
                fastScanAttendanceIntent.putExtra("SCAN_TITLE", attendanceTitle);
                fastScanAttendanceIntent.putExtra("EXTRA_DATA",attendancejsondata);
                parentActivity.startActivity(fastScanAttendanceIntent);
                break;

            case "SCAN":
                // Scan or card hosts are finished first, so the new scan screen takes their place
                // instead of stacking on top; finish() does not stop this method, so the Intent
                // below is still started from them.
                if (parentActivity instanceof ShowCardsActivity) {
                    parentActivity.finish();
                }
                if (parentActivity instanceof ScanActivity) {
                    parentActivity.finish();
                }
                String url1 = inputWidgetDataSource.actionUrl;
                String method1 = inputWidgetDataSource.method.toUpperCase();
                String jsondata1 = inputWidgetDataSource.data;
                String scanTitle1 = inputWidgetDataSource.scanTitle;
                Intent scanintent = new Intent(parentActivity, ScanActivity.class);
                scanintent.putExtra("url", url1);
                scanintent.putExtra("method", method1);
                scanintent.putExtra("jsondata", jsondata1);
                scanintent.putExtra("SCAN_TITLE", scanTitle1);
                parentActivity.startActivity(scanintent);
                break;

            // Opens the form builder with the form definition passed through Utils.gzip; a failure
            // there is logged and the screen opens without the "jsondata" extra.
            case "ADD_FORM":
                String addformurl = inputWidgetDataSource.actionUrl;
                String addformmethod = inputWidgetDataSource.method.toUpperCase();
                String addformdata = inputWidgetDataSource.data;
                Intent addFormIntent = new Intent(parentActivity, CreateFormActivity.class);
                addFormIntent.putExtra("url", addformurl);
                addFormIntent.putExtra("method", addformmethod);
                try {
                    addFormIntent.putExtra("jsondata", Utils.gzip(addformdata));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only MainActivity adds its context data and the current page's background URL.
                if (parentActivity instanceof MainActivity) {
                    addFormIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    addFormIntent.putExtra("background_url", ((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                // The builder reports back under request code 921.
                parentActivity.startActivityForResult(addFormIntent, 921);
                break;
            case "EDIT_FORM":
                String formurl = inputWidgetDataSource.actionUrl;
                String formmethod = inputWidgetDataSource.method.toUpperCase();
                String form_jsondata = inputWidgetDataSource.data;
                Intent editFormIntent = new Intent(parentActivity, CreateFormActivity.class);
                editFormIntent.putExtra("url", formurl);
                editFormIntent.putExtra("method", formmethod);
                try {
                    editFormIntent.putExtra("jsondata", Utils.gzip(form_jsondata));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The "edit" flag is the only difference between EDIT_FORM and ADD_FORM.
                editFormIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity) {
                    editFormIntent.putExtra("CONTEXT_DATA_Usertagid", ((MainActivity) parentActivity).getCurrentSelectedContextData());
                    editFormIntent.putExtra("background_url", ((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                parentActivity.startActivityForResult(editFormIntent, 921);
                break;
            // Unlike ADD_FORM and EDIT_FORM, the form data is sent as is, and MainActivity's
            // context goes under "CONTEXT_DATA" as the string form of current_context_data.
            case "SUBMIT_FORM":
                String submitFormurl = inputWidgetDataSource.actionUrl;
                String submitFormmethod = inputWidgetDataSource.method.toUpperCase();
                String submitForm_jsondata = inputWidgetDataSource.data;
                Intent submitFormIntent = new Intent(parentActivity, SubmitFormActivity.class);
                submitFormIntent.putExtra("url", submitFormurl);
                submitFormIntent.putExtra("method", submitFormmethod);
                submitFormIntent.putExtra("jsondata", submitForm_jsondata);
                submitFormIntent.putExtra("edit", true);
                if (parentActivity instanceof MainActivity) {
                    submitFormIntent.putExtra("CONTEXT_DATA", ((MainActivity) parentActivity).current_context_data.toString());
                    submitFormIntent.putExtra("background_url", ((MainActivity) parentActivity).getCurrentFragmentBackgroundUrl());
                }
                // Submit-and-fetch forms report back under request code 928; plain submits share
                // 921 with the other form screens.
                if(inputWidgetDataSource.isSubmitFetch()){
                    submitFormIntent.putExtra("isSubmitAndFetch", inputWidgetDataSource.isSubmitFetch());
                    parentActivity.startActivityForResult(submitFormIntent, 928);
                }else {
                    parentActivity.startActivityForResult(submitFormIntent, 921);
                }
                break;
            case "RAZORPAY":
                // The target action goes under the generic url, method and jsondata keys, and the
                // item data goes under "payment_data"; the result returns under request code 929.
                Intent razorPayIntent = new Intent(parentActivity, PaymentActivity.class);
                razorPayIntent.putExtra("url", inputWidgetDataSource.targetActionUrl);
                razorPayIntent.putExtra("method", inputWidgetDataSource.targetMethod);
                razorPayIntent.putExtra("jsondata", inputWidgetDataSource.targetJsondata);
                razorPayIntent.putExtra("payment_data", inputWidgetDataSource.data);
                parentActivity.startActivityForResult(razorPayIntent, 929);
                break;
            // Builds PayU payment parameters and hashes from the JSON in getPayData, collecting
            // one message per missing required field; the payment screen opens only when that list
            // is empty.
            case "PAYUBIZ" :
                try{
                    JSONObject payObj = new JSONObject(inputWidgetDataSource.getPayData());
                    ArrayList<String> inputErrors = new ArrayList<>();
                    PaymentParams paymentParams = new PaymentParams();
                    PayuHashes payuHashes = new PayuHashes();

                    // Required text fields must be present and non-empty; for example a body with
                    // "txnid":"" adds the invalid transaction id message and the rest are still
                    // checked.
                    if(payObj.has("key") && payObj.getString("key")!=null && payObj.getString("key").length()>0)
                        paymentParams.setKey(payObj.getString("key"));
                    else
                        inputErrors.add(context.getString(R.string.payment_invalid_key));
                    if(payObj.has("txnid") && payObj.getString("txnid")!=null && payObj.getString("txnid").length()>0)
                        paymentParams.setTxnId(payObj.getString("txnid"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_transaction_id));
                    if(payObj.has("hash") && payObj.getString("hash")!=null && payObj.getString("hash").length()>0) {
                        paymentParams.setHash(payObj.getString("hash"));
                        payuHashes.setPaymentHash(payObj.getString("hash"));
                    }
                    else
                        inputErrors.add(context.getString(R.string.invalid_hash));
                    if(payObj.has("amount") && payObj.getString("amount")!=null && payObj.getString("amount").length()>0)
                        paymentParams.setAmount(payObj.getString("amount"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_amt));
                    if(payObj.has("productinfo") && payObj.getString("productinfo")!=null && payObj.getString("productinfo").length()>0)
                        paymentParams.setProductInfo(payObj.getString("productinfo"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_product_info));
                    if(payObj.has("firstname") && payObj.getString("firstname")!=null && payObj.getString("firstname").length()>0)
                        paymentParams.setFirstName(payObj.getString("firstname"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_name));
                    if(payObj.has("email") && payObj.getString("email")!=null && payObj.getString("email").length()>0)
                        paymentParams.setEmail(payObj.getString("email"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_email));
                    // The five user-defined fields are optional; any that are absent are set to
                    // the empty string.
                    if(payObj.has("udf1") && payObj.getString("udf1")!=null)
                        paymentParams.setUdf1(payObj.getString("udf1"));
                    else
                        paymentParams.setUdf1("");
                    if(payObj.has("udf2") && payObj.getString("udf2")!=null)
                        paymentParams.setUdf2(payObj.getString("udf2"));
                    else
                        paymentParams.setUdf2("");
                    if(payObj.has("udf3") && payObj.getString("udf3")!=null)
                        paymentParams.setUdf3(payObj.getString("udf3"));
                    else
                        paymentParams.setUdf3("");
                    if(payObj.has("udf4") && payObj.getString("udf4")!=null)
                        paymentParams.setUdf4(payObj.getString("udf4"));
                    else
                        paymentParams.setUdf4("");
                    if(payObj.has("udf5") && payObj.getString("udf5")!=null)
                        paymentParams.setUdf5(payObj.getString("udf5"));
                    else
                        paymentParams.setUdf5("");
                    // org.json reads a JSON null as the string "null"; for the return URLs that
                    // value is swapped for a fixed default, while an absent key is an error.
                    if(payObj.has("surl") && payObj.getString("surl")!=null) {
                        if(!payObj.getString("surl").equalsIgnoreCase("null"))
                            paymentParams.setSurl(payObj.getString("surl"));
                        else
                            paymentParams.setSurl("https://payu.herokuapp.com/success");
                    }
                    else
                        inputErrors.add(context.getString(R.string.invalid_url));
                    if(payObj.has("furl") && payObj.getString("furl")!=null) {
                        if(!payObj.getString("furl").equalsIgnoreCase("null"))
                            paymentParams.setFurl(payObj.getString("furl"));
                        else
                            paymentParams.setFurl("https://payu.herokuapp.com/failure");
                    }
                    else
                        inputErrors.add(context.getString(R.string.invalid_url));
                    // Both extra hashes are required and, when missing, add the same invalid hash
                    // message as the payment hash.
                    if(payObj.has("vas_for_mobile_sdk_hash") && payObj.getString("vas_for_mobile_sdk_hash")!=null && payObj.getString("vas_for_mobile_sdk_hash").length()>0)
                        payuHashes.setVasForMobileSdkHash(payObj.getString("vas_for_mobile_sdk_hash"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_hash));
                    if(payObj.has("payment_related_details_for_mobile_sdk") && payObj.getString("payment_related_details_for_mobile_sdk")!=null && payObj.getString("payment_related_details_for_mobile_sdk").length()>0)
                        payuHashes.setPaymentRelatedDetailsForMobileSdkHash(payObj.getString("payment_related_details_for_mobile_sdk"));
                    else
                        inputErrors.add(context.getString(R.string.invalid_hash));

                    // All messages are shown together in one toast in list form, such as "[msg1,
                    // msg2]", and the method returns without opening the payment screen.
                    if(!inputErrors.isEmpty()){
                        Utils.showToast(context, inputErrors.toString());
                        return true;
                    } else {
                        // Phone and last name are optional and read only after validation passed;
                        // a last name of "null" is skipped.
                        if(payObj.has("phone") && payObj.getString("phone")!=null)
                            paymentParams.setPhone(payObj.getString("phone"));
                        if(payObj.has("lastName") && payObj.getString("lastName")!=null){
                            if(!payObj.getString("lastName").equalsIgnoreCase("null"))
                                paymentParams.setLastName(payObj.getString("lastName"));
                        }
                        // User credentials are fixed to "default" for every payment started here.
                        paymentParams.setUserCredentials("default");

                        PayuConfig payuConfig = new PayuConfig();
                        payuConfig.setEnvironment(0);

                        Intent intent = new Intent(parentActivity, PayUBaseActivity.class);
                        // The target action is forwarded with the payment extras so it is at hand
                        // once the payment result comes back under request code 930.
                        intent.putExtra("targetActionUrl",inputWidgetDataSource.getTargetActionUrl());
                        intent.putExtra("targetMethod",inputWidgetDataSource.getTargetMethod());
                        intent.putExtra("targetJsondata",inputWidgetDataSource.getTargetJsondata());
                        intent.putExtra("payuConfig", payuConfig);
                        intent.putExtra("payment_params", paymentParams);
                        intent.putExtra("payu_hashes", payuHashes);
                        parentActivity.startActivityForResult(intent, 930);
                    }
                } catch(Exception e){
                    // Any failure, such as pay data that is not valid JSON, is logged and a toast
                    // is shown; no payment screen opens.
                    e.printStackTrace();
                    Utils.showToast(context,null);
                }
                break;
            // Unrecognised action types are ignored, but the click still counts as handled.
            default:break;
        }
        return true;
    }

    /**
     * Creates the shortcut from a cached copy of the image when one exists; otherwise downloads
     * it, first asking for storage permission if needed.
     */
    private void checkAndApplyShortcutImage(String url) {
        // The file name is the URL's last path segment, for example ".../icons/logo.png" gives
        // "logo.png"; any query string stays part of that name.
        String fileName = FilenameUtils.getName(url);

        File rootDir = Environment.getExternalStorageDirectory();
        String packageName = context.getApplicationContext().getPackageName();
        File imgFile = new File(rootDir.getAbsolutePath() + File.separator + "Android"+ File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator +  "images"  + File.separator + "BusinessShortcutImageTemp" + File.separator + fileName);
        if(imgFile.exists()){

            // Only a MainActivity host creates the shortcut from the cached file; for other hosts
            // a cached image leads to no action.
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).createShortcut(imgFile.getAbsolutePath(),inputWidgetDataSource.data);
            }

        }else{
            int hasWriteToStoragePermission = ContextCompat.checkSelfPermission(context.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
            // 0 is PackageManager.PERMISSION_GRANTED, so the image is downloaded straight away
            // only when write access is already held.
            if (hasWriteToStoragePermission == 0) {

                // The downloader gets the host and the item data along with the image URL, so it
                // has everything needed for the shortcut.
                new DownloadShortcutImageFromURL(parentActivity,inputWidgetDataSource.data).execute(url);

            } else {
                // Without permission the same permission screen as DOWNLOAD is used, with type
                // "Shortcut", the image URL and the item data so the host can resume the shortcut
                // under request code 205.
                Intent permissionIntent = new Intent(parentActivity, PermissionManagerActivity.class);
                permissionIntent.putExtra("permissionNames", new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                permissionIntent.putExtra("message", context.getResources().getString(R.string.writeToStorageAccessRequired));
                permissionIntent.putExtra("extra_data",inputWidgetDataSource.data);
                permissionIntent.putExtra("url",url);
                permissionIntent.putExtra("type","Shortcut");
                parentActivity.startActivityForResult(permissionIntent, 205);
            }
        }
    }
}
