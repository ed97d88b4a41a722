package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.RecentlyVisitedDbHelper;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    private RecentlyVisitedDbHelper recentlyVisitedDbHelper;
    /**
     * This is used as the Context for every Intent started from the menu and the drawer, so it
     * must be set before any click.
     */
    Activity thisActivity;
    /**
     * The list is final; callers clear it rather than replace it.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    /**
     * Typing into the search view before this is set fails in populateAdapter.
     */
    private String[] searchSuggestions;
    private SimpleCursorAdapter mSearchAdapter;

    // Navigation Menu
    Drawer drawer;

    private TextView txtNotificationBadge;
    private ImageView imgNotificationBell;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        if (Constants.NOTIFICATION_ON_TOP_BAR) {
            // At menu creation no text is known yet, so the badge starts from null.
            setupNotificationOnTopBar(menu, null);
        }

        setSearchViewMenu(menu);

        return true;
    }

    public void setupNotificationOnTopBar(Menu menu, String notificationText) {
        MenuItem menuItem = menu.findItem(R.id.action_notification);
        // The notification item is shown only when NOTIFICATION_ON_TOP_BAR is set.
        menuItem.setVisible(true);
        final MenuItem finalMenuItem = menuItem;
        View actionView = menuItem.getActionView();
        // These views are kept so that updateNotificationsOnTopBar can change the badge and bell
        // later.
        txtNotificationBadge = (TextView) actionView.findViewById(R.id.txt_notification_badge);
        imgNotificationBell = (ImageView) actionView.findViewById(R.id.img_notification_bell);
        updateNotificationsOnTopBar(notificationText);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View actionView) {
                // A menu item with a custom action view does not get onOptionsItemSelected when
                // that view is tapped. This listener forwards the tap so the bell goes through the
                // same switch as the other items.
                onOptionsItemSelected(finalMenuItem);
            }
        });
    }

    public void setSearchViewMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Assumes current activity is the searchable activity
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getComponentName());

        searchView.setSearchableInfo(searchableInfo);
        // mSearchAdapter must already exist when the menu is created, otherwise the view gets no
        // adapter and populateAdapter fails on the first keystroke.
        searchView.setSuggestionsAdapter(mSearchAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true keeps the SearchView from rewriting the query text when a
                // suggestion is only highlighted.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter's item is the cursor row of the current MatrixCursor built by
                // populateAdapter.
                Cursor cursor = (Cursor) mSearchAdapter.getItem(position);

                SearchView sv = (SearchView) MainActivity.this.findViewById(R.id.action_search);
                if (sv != null) {
                    String query = cursor.getString(cursor.getColumnIndex("searchQuery"));
                    // Submitting with true runs the normal search submit for the chosen
                    // suggestion. If the view is not found, the click is still reported as
                    // handled.
                    sv.setQuery(query, true);
                }

                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView do its default submit, which sends the query
                // to the searchable activity set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Suggestions are rebuilt on every text change. Returning false keeps the
                // SearchView's own handling of the change.
                populateAdapter(s);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_notification:
                showNotificationFragment();
                break;
            case R.id.action_refresh:
                refreshCards(true);
                break;
            case R.id.action_scan_qr:
                Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
                intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                intent.putExtra("message", "Camera access is required to scan tags.");
                // Request code 201 is shared with drawer item 29, so both paths reach the same
                // result handling after the camera permission check.
                startActivityForResult(intent, 201);
                break;
            case R.id.action_map_view:
                canFetchNearbyTags();
                break;
            case R.id.action_me:
                showIdentity();
                break;
            default:
                break;
        }

        // The superclass is called for every item, including ones already handled above.
        return super.onOptionsItemSelected(item);
    }

    public void setSidebarMenu(Toolbar toolbar){

        String userID = Utils.getUsername(MainActivity.this);
        String displayname = Utils.getDisplayName(MainActivity.this);
        String userEmail = Utils.getUserEmail(MainActivity.this);
        String userPhone = Utils.getUserPhone(MainActivity.this);
        String userImageURL = Utils.getUserProfilePic(MainActivity.this);
        String emailAndPhone = "";
        // The format is "[phone] email". With phone "555" and email "a@b" this gives "[555] a@b".
        // With only an email it gives "a@b", and with neither it gives "".
        if (userPhone != null)
            emailAndPhone = emailAndPhone.concat("[").concat(userPhone).concat("] ");
        if (userEmail != null)
            emailAndPhone = emailAndPhone.concat(userEmail);

        // The image loader must be registered before the header is built, because a profile whose
        // icon is a URL string is loaded through this loader (Picasso here).
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                super.set(imageView, uri, placeholder);
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }
        });

        IProfile twigMeDisplayProfile;
        ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem();
        // With no profile picture a bundled drawable is used, so the loader is not involved.
        if (userImageURL == null) {
            profileDrawerItem.withTextColor(ContextCompat.getColor(this, R.color.md_white_1000))
                    .withName(displayname)
                    .withEmail(emailAndPhone)
                    .withIcon(ContextCompat.getDrawable(this, R.drawable.user_me))
                    .withIdentifier(25);
        } else {
            profileDrawerItem.withSelectedColor(ContextCompat.getColor(this, R.color.md_white_1000))
                    .withName(displayname)
                    .withEmail(emailAndPhone)
                    .withIcon(userImageURL)
                    .withIdentifier(25);

        }
        twigMeDisplayProfile = profileDrawerItem;

        //Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionListEnabled(false)
                .withHeaderBackground(R.drawable.header)
                .addProfiles(
                        twigMeDisplayProfile
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Identifier 25 is the one given to the single profile built above,
                        // whichever icon branch was taken.
                        if (profile instanceof IDrawerItem && profile.getIdentifier() == 25) {
                            drawerHeaderOnClick();
                        }
                        return false;
                    }
                }).withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        drawerHeaderOnClick();
                        drawer.closeDrawer();

                        return false;
                    }
                })
                .build();

        //Create the drawer
        DrawerBuilder drawerBuilder = new DrawerBuilder();
        long numberOfMessages = 0;
        MessageDatabaseHelper dbData = new MessageDatabaseHelper(MainActivity.this);
        dbData.open();
        // The unread count is read once, when the drawer is built.
        numberOfMessages = dbData.getUnreadMessageCount(userID);

        dbData.close();
        String numberOfMessagesText = "";

        // A count of zero leaves the text empty rather than "0".
        if (numberOfMessages != 0)
            numberOfMessagesText += (numberOfMessages);

        Resources r = getResources();
        // This is the raw display density, for example 1.0, 1.5, 2.75 or 3.0. Sizes below truncate
        // it to an integer.
        double pixels = (double) r.getDisplayMetrics().density;

        // Footer logo; sizes scale with the truncated screen density
        LinearLayout imageParent = new LinearLayout(this);
        LinearLayout.LayoutParams imageParentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The cast binds to the density, not to the product, so it is truncated before
        // multiplying. At density 1.5 the margin is 1 * 15 = 15 px, not 22; at density 0.75 it is
        // 0 and the margin disappears.
        imageParentLayoutParams.setMargins(0, (int) pixels * 15, 0, (int) pixels * 15);
        // Both the layout params and the container gravity center the logo horizontally inside the
        // full-width footer.
        imageParentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        imageParent.setLayoutParams(imageParentLayoutParams);
        imageParent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        ImageView navDrawerTwigMeImage = new ImageView(this);
        navDrawerTwigMeImage.setVisibility(View.VISIBLE);
        navDrawerTwigMeImage.setImageResource(R.drawable.twigme_powered);

        // Same truncation as the margins: density 2.75 gives a 200 x 200 px logo, and a density
        // below 1 gives a 0 x 0 logo.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) pixels * 100, (int) pixels * 100);
        layoutParams.setMargins(0, (int) pixels * 5, 0, (int) pixels * 5);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        navDrawerTwigMeImage.setLayoutParams(layoutParams);
        imageParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In business workflow the footer only opens the dashboard for emails containing
                // "examplecorp", in any case. For other users the tap does nothing and the drawer
                // stays open.
                if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
                    String userEmail = Utils.getUserEmail(MainActivity.this);
                    if (userEmail != null && userEmail.toLowerCase().contains("examplecorp")) {
                        drawer.closeDrawer();
                        refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                    }
                } else {
                    drawer.closeDrawer();
                    refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                }
            }
        });
        imageParent.addView(navDrawerTwigMeImage);

        // The drawer field is assigned only here. The header and item listeners above read it, so
        // they depend on being invoked after build() has returned.
        drawer = drawerBuilder
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .withStickyFooter(imageParent)
                .withFooterDivider(true)
                .withDisplayBelowStatusBar(false)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.ham_my_business))
                                .withIcon(R.mipmap.ic_action_device_hub)
                                .withIdentifier(27L),
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.ham_settings))
                                .withIcon(R.mipmap.ic_action_settings)
                                .withIdentifier(2L),
                        new PrimaryDrawerItem()
                                .withName(getResources().getString(R.string.ham_about))
                                .withIcon(R.mipmap.ic_action_info)
                                .withIdentifier(5L)
                )
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                        // Long clicks always close the drawer and are consumed, whatever the item.
                        drawer.closeDrawer();

                        // Show Home
                        if ((int) drawerItem.getIdentifier() == 24) {
                            String userEmail = Utils.getUserEmail(MainActivity.this);
                            // This test requires "@examplecorp", while the footer tap only
                            // requires "examplecorp".
                            if (userEmail.toLowerCase().contains("@examplecorp")) {
                                String detailCardUrlToVisit = Constants.DETAILCARD_URL.concat(Constants.BUSINESS_LEGACY_TAG_ID);
                                refresh(detailCardUrlToVisit, "POST", null, false, false);
                            }
                        }

                        return true;
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                                   @Override
                                                   public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                                       // Every item closes the drawer first, including ids
                                                       // with no action. Returning true below marks the
                                                       // click as handled, so closing happens explicitly
                                                       // here.
                                                       drawer.closeDrawer();

                                                       // The cases match the identifiers given with
                                                       // withIdentifier. Cases 5, 2 and 27 correspond to
                                                       // the items added above.
                                                       switch ((int) drawerItem.getIdentifier()) {
                                                           case 5:
                                                               Intent aboutIntent = new Intent(thisActivity, AboutActivity.class);
                                                               startActivity(aboutIntent);
                                                               overridePendingTransition(R.anim.enter, R.anim.exit);

                                                               break;
                                                           case 6:
                                                               showIdentity();
                                                               break;
                                                           case 24:
                                                               gotoTwigMeHome();
                                                               break;
                                                           case 999:
                                                               refresh(Constants.TWIGME_DASHBOARD_URL, "POST", null, false, false);
                                                               break;
                                                           case 23:
                                                               canTrackLocation();
                                                               break;
                                                           case 16:
                                                               canFetchNearbyTags();
                                                               break;
                                                           case 7:
                                                               Intent notificationListInParsePushIntent = new Intent(thisActivity, NotificationsActivity.class);
                                                               startActivityForResult(notificationListInParsePushIntent, 919);
                                                               overridePendingTransition(R.anim.enter, R.anim.exit);
                                                               break;
                                                           case 4:
                                                               break;
                                                           case 11:
                                                               refresh(Constants.FAVORITE_TAGS_URL, "POST", null, false, false);
                                                               break;
                                                           case 27:
                                                               showMyBusiness();
                                                               break;
                                                           case 15:
                                                               refresh(Constants.REGISTERED_TAGS_URL, "POST", null, false, false);
                                                               break;
                                                           case 12:
                                                               refresh(Constants.OWNED_TAGS_URL, "POST", null, false, false);
                                                               break;
                                                           case 26:
                                                               // Task list of the logged-in user
                                                               String currentUserID = Utils.getUserID(getApplicationContext());
                                                               // With no stored user id the task list is not
                                                               // requested.
                                                               if (currentUserID != null) {
                                                                   // The tag is extracted from the stored user id
                                                                   // before being appended to the task list URL.
                                                                   String currentUserTag = TwigMeChecker.getTwigMeTagFromTwigMeUrl(currentUserID);
                                                                   refresh(Constants.TASK_GET_LIST.concat(currentUserTag), "GET", null, false, false);
                                                               }
                                                               break;
                                                           case 10:
                                                               ArrayList<String> tagIdList = recentlyVisitedDbHelper.getAllTags();
                                                               JSONObject recentlyVisitedTagsParamsJson = new JSONObject();
                                                               // The shown list is reset only when there are
                                                               // recently visited tags. With none, the request body
                                                               // is the empty object "{}" and scannedTagIDs keeps
                                                               // its old contents.
                                                               if (tagIdList.size() > 0) {
                                                                   scannedTagIDs.clear();
                                                                   try {
                                                                       recentlyVisitedTagsParamsJson.put("tagIds", new JSONArray(tagIdList));
                                                                   } catch (JSONException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                               // The body is sent even when "tagIds" could not be
                                                               // added, in which case it is "{}".
                                                               refresh(Constants.BASECARD_URL, "POST", recentlyVisitedTagsParamsJson.toString(), false, false);
                                                               break;
                                                           case 13:
                                                               refresh(Constants.FOLLOWING_TAGS_URL, "POST", null, false, false);
                                                               break;
                                                           case 14:
                                                               refresh(Constants.SHARED_TAGS_URL, "POST", null, false, false);
                                                               break;
                                                           case 20:
                                                               refresh(Constants.RECENT_USERS_URL, "POST", null, false, false);
                                                               break;
                                                           case 22:
                                                               refresh(Constants.FOLLOWING_USERS_URL, "POST", null, false, false);
                                                               break;
                                                           case 21:
                                                               refresh(Constants.FAVORITE_USERS_URL, "POST", null, false, false);
                                                               break;
                                                           case 2:
                                                               Intent settingsIntent = new Intent(thisActivity, UserSettingsActivity.class);
                                                               startActivityForResult(settingsIntent, 1);
                                                               overridePendingTransition(R.anim.enter, R.anim.exit);

                                                               break;
                                                           case 1:
                                                               Intent i = new Intent(thisActivity, ContactActivity.class);
                                                               startActivityForResult(i, 921);
                                                               overridePendingTransition(R.anim.enter, R.anim.exit);

                                                               break;
                                                           case 8:
                                                               Intent onboardingIntent = new Intent(thisActivity, OnboardingActivity.class);
                                                               onboardingIntent.putExtra("isShowHelp", true);
                                                               startActivity(onboardingIntent);

                                                               break;
                                                           case 3:
                                                               logout();
                                                               break;
                                                           case 29:
                                                               Intent qrPermissionIntent = new Intent(thisActivity, PermissionManagerActivity.class);
                                                               qrPermissionIntent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                                                               qrPermissionIntent.putExtra("message", "Camera access is required to scan tags.");
                                                               // Same permission request as the scan toolbar
                                                               // action, with the same request code and message.
                                                               startActivityForResult(qrPermissionIntent, 201);
                                                               break;
                                                           case 28:
                                                               showDefaultScanOptions();
                                                               break;
                                                           default:
                                                               break;

                                                       }

                                                       return true;
                                                   }
                                               }

                ).

                        withActionBarDrawerToggleAnimated(true)

                .

                        withActionBarDrawerToggle(true)

                .

                        build();

        // Hide the business entry when switching is not allowed
        if (!Constants.ALLOW_BUSINESS_SWITCH)
            drawer.removeItem(27L);

        // The badge count is refreshed only once the drawer exists.
        updateNotificationCount(false);
    }

    private void drawerHeaderOnClick() {
        if (Constants.SHOW_LOGGEDIN_USER_DETAILS) {
            String userName = Utils.getUserID(getApplicationContext());
            // Nothing opens when no user id is stored or user details are turned off.
            if (userName != null) {
                String userIdentifier = TwigMeChecker.getTwigMeTagFromTwigMeUrl(userName);
                String detailCardUrlToVisit = Constants.DETAILCARD_URL.concat(userIdentifier);
                refresh(detailCardUrlToVisit, "GET", false, false);
            }
        }
    }

    private void populateAdapter(String query) {
        // The "searchQuery" column name must match the one read in onSuggestionClick. _ID holds
        // the suggestion's index in searchSuggestions.
        final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "searchQuery"});
        // The match is a case-insensitive prefix match, and an empty query matches every
        // suggestion. For suggestions {"Tags", "task", "Users"}, "ta" yields rows (0, "Tags") and
        // (1, "task"). searchSuggestions must be set before the first keystroke.
        for (int i = 0; i < searchSuggestions.length; i++) {
            if (searchSuggestions[i].toLowerCase().startsWith(query.toLowerCase()))
                c.addRow(new Object[]{i, searchSuggestions[i]});
        }

        // changeCursor closes the previous cursor, so each keystroke replaces the cursor without
        // leaking the old one.
        mSearchAdapter.changeCursor(c);
    }
}
