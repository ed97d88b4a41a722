/*
 * Drives the signed-in main screen under Robolectric to check where dashboard cards, search
 * results, projects, the calendar and the business switcher lead: pages, dialogs, requests and
 * cached data. Each test starts from signIn, except the business test, which starts from the
 * splash screen. Each then polls with await until asynchronous loads settle, because the fragment
 * in the main container is replaced as cards are tapped. The private helpers find what the tests
 * act on: page reads the current fragment, showCard scrolls its recycler view, dialogList and
 * dialogRows walk the window's view tree for a chooser, and filter, choose and apply work on the
 * latest filter dialog. One test replaces the process-wide default ProxySelector and restores it
 * in a finally block.
 */
package me.twig.twigme;

import static me.twig.twigme.AppJobsTest.await;
import static me.twig.twigme.AppJobsTest.awaitCard;
import static me.twig.twigme.AppJobsTest.cardTexts;
import static me.twig.twigme.AppJobsTest.open;
import static me.twig.twigme.AppJobsTest.signIn;
import static me.twig.twigme.AppJobsTest.started;
import static me.twig.twigme.AppJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;

import io.apptik.widget.MultiSlider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.twig.twigme.activities.AuthenticationActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.activities.LoginActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.activities.SplashActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsListWithCollapsingToolbarFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.HomeScreenPagerFragment;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.models.FilterModel;
import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.services.OfflineProjectTaskFetchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The page types and page keys that the stub server hands out, reached from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = {PageJobsTest.RealTabHost.class, PageJobsTest.RealTabSpec.class})
public class PageJobsTest {

    /** Robolectric's own TabHost stand-in has no tab widget; the filter dialog needs the real one. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Listed with RealTabHost in the @Config shadows, so tab specs are shadowed by a class that
    // declares no methods of its own.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Covers five card-to-page routes in one session, so the back navigation between them is
    // exercised too.
    @Test
    public void dashboardCardsOpenPagesOfEachType() throws Exception {
        MainActivity main = signIn();
        // Each row holds a dashboard card title, the fragment class it should open, and a card
        // text that proves that page's content has arrived.
        Object[][] pages = {{"Places", CardsPagerFragment.class, "Opening hours"},
                {"Team", CardsListWithCollapsingToolbarFragment.class, "Bob Pending"},
                {"Gallery", CardsGridFragment.class, "Waiting area"},
                {"Overview", HomeScreenPagerFragment.class, "Team meeting"},
                {"Updates", CardsNotificationsPagerGridFragment.class, "The plants need water on Fridays."}};
        for (Object[] p : pages) {
            tapCard(main, (String) p[0]);
            awaitCard(main, (String) p[2]);
            // The class is compared only after awaitCard, because the container can still hold the
            // dashboard while the page request is in flight.
            assertEquals(p[1], page(main).getClass());
            main.onBackPressed();
            // Waiting for the dashboard list to be back before the next tapCard keeps showCard
            // from scanning the page that is being left.
            await(() -> page(main).getClass() == CardsListFragment.class);
        }
    }

    @Test
    public void teamMemberOffersEveryWayToReachThem() throws Exception {
        MainActivity main = signIn();
        tapCard(main, "Team");
        awaitCard(main, "Bob Pending");
        tap(main, "Bob Pending"); // several on-demand actions: a chooser
        // The chooser is polled for; dialogRows stays empty while no shown ListView holds
        // CustomDialogModel items.
        await(() -> !dialogRows(main).isEmpty());
        assertEquals("[Message Bob Pending, Mail bob@example.com]", dialogRows(main).toString());
        ListView list = dialogList(main);
        // The position is offset by the header count, so the first data row, the message action,
        // is clicked; performItemClick accepts a null view.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        started(main, MessageActivity.class);
    }

    @Test
    public void cardCommentsAreAChatWhereAnAddedCommentShows() throws Exception {
        MainActivity main = signIn();
        tap(main, "Front Desk");
        awaitCard(main, "Lobby");
        click(main, "Comments (1)");
        awaitCard(main, "The plants need water on Fridays.");
        assertEquals(CardsChatFragment.class, page(main).getClass());
        // invoke runs the item as if chosen from the toolbar, which should start
        // InteractionActivity for the comment form.
        menuItem(main, "Add comment").invoke();
        Intent request = started(main, InteractionActivity.class);
        // Robolectric only records started activities, so the form is built by hand from the
        // captured intent; its comment field's view id is the hash code of "comment".
        InteractionActivity form = open(InteractionActivity.class, request);
        ((EditText) form.findViewById("comment".hashCode())).setText("Watered today");
        form.findViewById(R.id.btn_interaction_submit).performClick();
        await(form::isFinishing);
        // The form's result code and intent are handed back to the main activity as
        // onActivityResult would receive them, so the page can react to the new comment.
        shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The page on screen was kept offline: the newer one is offered in a snackbar.
        await(() -> {
            View newer = main.findViewById(android.support.design.R.id.snackbar_action);
            // The snackbar action may be absent or hidden on a given poll, so it is only clicked
            // when shown; the poll ends once the comment's text is among the cards.
            if (newer != null && newer.isShown()) {
                newer.performClick();
            }
            return cardTexts(main).contains("Watered today");
        });
    }

    @Test
    public void backFromATagsDetailsAsksToMarkItFavourite() throws Exception {
        MainActivity main = signIn();
        tap(main, "Warehouse");
        awaitCard(main, "Loading bay");
        // The tag page is kept so the wait below can tell the details page from it, although both
        // show "Loading bay".
        Fragment tagPage = page(main);
        click(main, "Details");
        await(() -> page(main) != tagPage && cardTexts(main).contains("Loading bay"));
        main.onBackPressed();
        // Back on the details page should raise a confirmation dialog rather than leave at once;
        // its positive button accepts marking the tag as favourite.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The favourites are read back with a fresh POST to the favourite-tags URL through the
        // app's own client, polled until the tag name is in the reply.
        await(() -> get(main, Constants.FAVORITE_TAGS_URL, "POST").contains("Warehouse"));
    }

    @Test
    public void dashboardHeaderImagesOpenTheirPlaces() throws Exception {
        MainActivity main = signIn();
        ViewPager header = (ViewPager) main.findViewById(R.id.pager_theme);
        assertEquals(View.VISIBLE, header.getVisibility());
        // instantiateItem builds page 2's view straight from the adapter, so it can be clicked
        // without swiping the pager.
        assertEquals(4, header.getAdapter().getCount());
        ((View) header.getAdapter().instantiateItem(header, 2)).performClick(); // the van
        awaitCard(main, "Live location");
    }

    @Test
    public void searchResultsPageOnAndFilterByOnePlaceOrAnHourRange() throws Exception {
        MainActivity main = signIn();
        // A single letter matches widely, so the results need several pages.
        search(main, "e");
        showCard(main, "New photos"); // on a third page, loaded through the next cards as the list scrolls on
        // The filter button belongs to the current page's view, not to the activity's toolbar.
        page(main).getView().findViewById(R.id.btnFilterAndSort).performClick();
        choose(filter("Place"), "Meeting Room"); // a radio choice
        apply();
        // Both conditions are awaited together, so the wait cannot pass on the old, unfiltered
        // list: the chosen place's card must appear and a card from outside it must be gone.
        await(() -> cardTexts(main).contains("Room calendar") && !cardTexts(main).contains("New photos"));
        assertFalse(cardTexts(main).contains("Opening hours"));
        page(main).getView().findViewById(R.id.btnFilterAndSort).performClick();
        // Clearing first drops the place choice, so the hour range is applied on its own.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClearFilter).performClick();
        filter("Estimate (hours)");
        MultiSlider hours = (MultiSlider) ShadowDialog.getLatestDialog().findViewById(R.id.rangeSeekBar);
        hours.getThumb(1).setValue(6); // the upper thumb dragged down to 4 hours
        hours.getThumb(1).setValue(4);
        apply();
        // The previous filter's card must be gone as well, so a list left over from the place
        // filter cannot satisfy the wait.
        await(() -> cardTexts(main).contains("Label boxes") && !cardTexts(main).contains("Room calendar"));
        assertFalse(cardTexts(main).contains("Pack desks")); // two days
    }

    @Test
    public void projectsAndTheirTaskPagesAreCachedAndAFormCardIsKeptForOfflineUse() throws Exception {
        MainActivity main = signIn();
        tapCard(main, "Projects");
        awaitCard(main, "Office move");
        await(() -> progress("P1").size() == 4); // the project page and three task lists
        // The service is built and called directly rather than scheduled, so each onHandleWork
        // call runs one pass on the test thread before returning.
        OfflineProjectTaskFetchService service = Robolectric.buildService(OfflineProjectTaskFetchService.class).create().get();
        service.onHandleWork(new Intent()); // as the alarm runs it: the lists, then the task pages they name
        service.onHandleWork(new Intent());
        ArrayList<ProjectProgressFetchedModel> cached = progress("P1");
        assertTrue(cached.size() > 4); // the task pages of the lists joined
        // Every progress entry, the four from browsing and those the passes added, must be marked
        // as fetched (1).
        for (ProjectProgressFetchedModel entry : cached) {
            assertEquals(1, entry.getIsResponseFetched());
        }

        // Back returns to the dashboard, where the Front Desk card is tapped next.
        main.onBackPressed();
        tap(main, "Front Desk");
        awaitCard(main, "Visitor log");
        click(main, "Fill in");
        Intent request = started(main, InteractionActivity.class);
        // The form opens as one that is kept for the sync when there is no network.
        assertTrue(request.getBooleanExtra("saveOffline", false));
        // The default of 0 for a missing extra fails this check, as does any id that is not
        // positive.
        assertTrue(request.getIntExtra("cardID", 0) > 0);
    }

    @Test
    public void aProjectKeptOfflineOpensFromItsSavedCopyWhileTheServerIsDown() throws Exception {
        MainActivity main = signIn();
        tapCard(main, "Projects");
        awaitCard(main, "Office move");
        // Four progress rows show that the project page and its three task lists were recorded;
        // one service pass then fetches them.
        await(() -> progress("P1").size() == 4);
        Robolectric.buildService(OfflineProjectTaskFetchService.class).create().get().onHandleWork(new Intent());
        // The server "stops": requests go to a closed port. Once it runs again, those that reach it are listed.
        ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Binding to port 0 lets the system choose a free loopback port; closing it at once leaves
        // an address where connections are refused.
        SocketAddress closed = port.getLocalSocketAddress();
        port.close();
        // One-element holders let the anonymous selector read a flag the test flips later, because
        // captured locals must be effectively final.
        final boolean[] down = {true};
        // The selector can be called from the app's request threads while the test thread streams
        // over the list, so a copy-on-write list is used.
        List<String> reached = new CopyOnWriteArrayList<>();
        // The previous default is kept so finally can restore it; otherwise the proxy would stay
        // in place for later tests in the same JVM.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // While down, every URI goes through an HTTP proxy at the closed address, so its
            // connection fails; afterwards each URI is recorded and sent directly.
            public List<Proxy> select(URI uri) {
                if (down[0]) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed));
                }
                reached.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Failed connections are ignored here, leaving the app's requests to fail as they are.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            openOfficeMoveAndItsTabs(main); // from the saved copies
            down[0] = false;
            main.onBackPressed();
            // Back restores the context user's selection, which loads the list again; it is let finish.
            await(() -> reached.stream().anyMatch(url -> url.contains("/projects?filter=")));
            // The project is opened again with the server up, so its task-list requests should now
            // reach it; the users-filtered URL and the paged URL are both required.
            openOfficeMoveAndItsTabs(main);
            assertTrue(reached.toString(), reached.stream().anyMatch(url -> url.contains("/project/P1/tasks?view=list&users=")));
            assertTrue(reached.toString(), reached.stream().anyMatch(url -> url.contains("/project/P1/tasks?view=list&page=")));
        } finally {
            // Restored even when an assertion fails, so other tests get direct connections.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void holdingAnEmptySlotOfTheDayViewBooksIt() throws Exception {
        MainActivity main = signIn();
        tapCard(main, "Calendar");
        await(() -> page(main) instanceof CalendarFragment);
        Calendar day = Calendar.getInstance();
        // The chosen day is five days away within the same month, so its cell is in the month
        // shown: forward before the 20th, back from the 20th on. On the 18th it picks the 23rd; on
        // the 25th, the 20th.
        day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) < 20 ? 5 : -5);
        // Finds the day's cell by the Date tags of the calendar views; only the calendar date is
        // compared, not the time.
        View cell = dayCell(page(main).getView(), day);
        cell.performClick();
        await(() -> ((CalendarFragment) page(main)).getViewType() == CalendarFragment.DAY_VIEW);
        awaitCard(main, "Hold an empty slot to book it");
        // 19:00 that day is the slot that is long-pressed; the minute is reset so the time is on
        // the hour.
        day.set(Calendar.HOUR_OF_DAY, 19);
        day.set(Calendar.MINUTE, 0);
        ((CalendarFragment) page(main)).onEmptyViewLongPress(day);
        // The reply's one on-demand action opens the booking at once.
        awaitCard(main, "Booked by Alice Example");
    }

    @Test
    public void secondBusinessIsChosenAtSignInWithItsThemeAndSwitchedInTheDrawer() throws Exception {
        // setup runs the splash activity through create, start and resume, after which it has
        // started the authentication screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each screen is opened from the intent the previous one started, so the sign-in chain
        // follows the app's own requests.
        AuthenticationActivity auth = open(AuthenticationActivity.class, started(splash, AuthenticationActivity.class));
        ((EditText) auth.findViewById(R.id.email_phone)).setText("dan@example.com");
        auth.findViewById(R.id.btnNext).performClick();
        LoginActivity login = open(LoginActivity.class, started(auth, LoginActivity.class));
        Spinner businesses = (Spinner) login.findViewById(R.id.spnSelectMyBusiness);
        assertEquals(2, businesses.getAdapter().getCount());
        businesses.setSelection(1); // Harbour Cafe
        // Choosing a business sets the static Constants field once the spinner's selection is
        // handled, so it is polled for.
        await(() -> "harbour".equals(Constants.BUSINESS_LEGACY_TAG_ID));
        ((EditText) login.findViewById(R.id.eTPassword)).setText("dan12345");
        login.findViewById(R.id.butlif).performClick();
        MainActivity main = open(MainActivity.class, started(login, MainActivity.class));
        // Sign-in stores the business's theme in the ThemeColors preferences; waiting for TEAL
        // ensures it was applied before the screen is rebuilt.
        await(() -> "TEAL".equals(main.getSharedPreferences("ThemeColors", Context.MODE_PRIVATE).getString("theme", null)));
        MainActivity shown = open(MainActivity.class, new Intent(main.getIntent())); // as the theme recreates it
        awaitCard(shown, "Cafe Counter");

        // drawer is private, so it is read by reflection to drive the navigation drawer directly.
        Field drawer = MainActivity.class.getDeclaredField("drawer");
        drawer.setAccessible(true);
        ((Drawer) drawer.get(shown)).setSelection(27, true); // My businesses
        // Selecting the drawer item with its listeners fired opens the business chooser, which is
        // awaited until the other business is listed.
        await(() -> dialogRows(shown).contains("Demo Business"));
        ListView list = dialogList(shown);
        // The row is the business's index among the dialog titles plus the header count; this
        // relies on every adapter item being a CustomDialogModel, so the two lists line up.
        list.performItemClick(null, list.getHeaderViewsCount() + dialogRows(shown).indexOf("Demo Business"), 0);
        awaitCard(shown, "Front Desk");
    }

    /** Projects → "Office move": its task tabs with only the first one's tasks, then the Upcoming and Completed tabs'. */
    private static void openOfficeMoveAndItsTabs(MainActivity main) throws Exception {
        tap(main, "Office move");
        // The three tab labels and the first Active task must all be shown before the other
        // checks.
        await(() -> cardTexts(main).containsAll(Arrays.asList("Active", "Upcoming", "Completed", "Sign the lease")));
        assertTrue(cardTexts(main).containsAll(Arrays.asList("Pack desks", "Network setup")));
        // Tasks of the other tabs must not be loaded yet; on failure the message prints the texts
        // that are shown.
        assertFalse(cardTexts(main).toString(), cardTexts(main).stream().anyMatch(
                text -> Arrays.asList("Book movers", "Label boxes", "Sell old chairs").contains(text)));
        tap(main, "Upcoming");
        // Each tab switch waits until the new tab's task shows and the previous tab's task is
        // gone, so it passes only once the list was replaced.
        await(() -> cardTexts(main).contains("Book movers") && !cardTexts(main).contains("Sign the lease"));
        tap(main, "Completed");
        await(() -> cardTexts(main).contains("Label boxes") && !cardTexts(main).contains("Book movers"));
    }

    // Tests compare this fragment's class or identity to see which page is showing;
    // findFragmentById gives null when none is attached.
    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Clicks the button or view of the current page that shows the text or has it as description. */
    private static void click(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Both flags are combined so a match by visible text or by content description counts;
        // only the first match is clicked, and an empty result throws IndexOutOfBoundsException.
        page(main).getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The item of the toolbar's menu with the title, once the page has put it there. */
    private static MenuItemImpl menuItem(MainActivity main, String title) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Polled because the page adds its items after it is shown; the cast to MenuItemImpl gives
        // access to invoke().
        await(() -> find(toolbar.getMenu(), title) != null);
        return (MenuItemImpl) find(toolbar.getMenu(), title);
    }

    private static void tapCard(MainActivity main, String title) throws Exception {
        // Scrolling first makes the card's row get bound, since the recycler view only binds rows
        // near the visible range.
        showCard(main, title);
        tap(main, title);
    }

    /** Scrolls the page's list until the card with the title is shown (next pages load on the way). */
    static void showCard(MainActivity main, String title) throws Exception {
        // Each poll looks for the title in the adapter: if found, it scrolls there and finishes
        // once the text is on screen. Otherwise it scrolls to the last item and tries again. With
        // 20 items and no match, it goes to position 19, and the next poll sees the grown adapter.
        await(() -> {
            RecyclerView list = (RecyclerView) page(main).getView().findViewById(R.id.cards_recycler_view);
            CardAdapter cards = (CardAdapter) list.getAdapter();
            for (int i = 0; i < cards.getItemCount(); i++) {
                if (title.equals(cards.getItem(i).getTitle())) {
                    list.scrollToPosition(i);
                    return cardTexts(main).contains(title);
                }
            }
            list.scrollToPosition(cards.getItemCount() - 1);
            return false;
        });
    }

    private static android.view.MenuItem find(Menu menu, String title) {
        // Only top-level items are searched; contentEquals also matches styled titles, and null is
        // returned when none matches so menuItem can keep polling.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void search(MainActivity main, String text) {
        EditText search = (EditText) main.findViewById(R.id.search_et);
        search.setText(text);
        // Calling onEditorAction with IME_ACTION_SEARCH runs the field's editor action as if the
        // keyboard's search key were pressed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Opens the section with the label in the open filter dialog; its list of elements. */
    private static ListView filter(String label) {
        ListView sections = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstSections);
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            if (label.equals(((FilterModel) sections.getAdapter().getItem(i)).getLabel())) {
                // Clicking the matching section fills lstElements with its elements; when no label
                // matches, the elements of whatever section is current are returned.
                sections.performItemClick(null, i, 0);
            }
        }
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstElements);
    }

    private static void choose(ListView elements, String label) {
        for (int i = 0; i < elements.getAdapter().getCount(); i++) {
            // Each row is made anew by getView with a null convertView and cast to TextView; every
            // row whose text matches is clicked.
            View row = elements.getAdapter().getView(i, null, elements);
            if (label.contentEquals(((TextView) row).getText())) {
                row.performClick();
            }
        }
    }

    private static void apply() {
        // Works on whichever dialog was shown last, so the filter dialog must still be the latest.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApplyFilter).performClick();
    }

    private static ArrayList<ProjectProgressFetchedModel> progress(String projectId) {
        // The helper is opened and closed in finally on every call, so tests can poll it
        // repeatedly without leaving the database open.
        OfflineStoreProjectTaskFormDbHelper store = new OfflineStoreProjectTaskFormDbHelper(RuntimeEnvironment.getApplication());
        store.open();
        try {
            return store.getProjectFetchProgress(projectId);
        } finally {
            store.close();
        }
    }

    private static View dayCell(View view, Calendar day) {
        // Depth-first search for the first view tagged with a Date on the same year and day of
        // year; a tag at 00:00 matches a day set to 15:30.
        if (view.getTag() instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) view.getTag());
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dayCell(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list of the custom dialog (DialogPlus) shown over the activity, or null. */
    private static ListView dialogList(MainActivity main) {
        ArrayList<View> lists = new ArrayList<>();
        collect(main.getWindow().getDecorView(), lists);
        // The last shown ListView in tree order is taken to be the dialog's, since the dialog's
        // views come after the page's own lists.
        return lists.isEmpty() ? null : (ListView) lists.get(lists.size() - 1);
    }

    private static void collect(View view, ArrayList<View> lists) {
        // isShown leaves out lists in hidden pages or containers.
        if (view instanceof ListView && view.isShown()) {
            lists.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    private static ArrayList<String> dialogRows(MainActivity main) {
        ArrayList<String> rows = new ArrayList<>();
        ListView list = dialogList(main);
        // Items that are not CustomDialogModel are skipped, so there can be fewer rows than
        // adapter items; a missing list gives an empty result.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CustomDialogModel) {
                rows.add(((CustomDialogModel) item).getTitle());
            }
        }
        return rows;
    }

    /** The body of a request through the app's client, once it has answered. */
    private static String get(MainActivity main, String url, String method) throws Exception {
        // A one-element holder carries the reply out of the callback; a failure stores an empty
        // body so the wait still ends and the caller's contains check fails.
        final String[] body = {null};
        TwigmeAPI.fetch(main, url, method, "{}", true, new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult result) { body[0] = result.getResponseText(); }
            public void failure(TwigmeAPI.CallResult result) { body[0] = ""; }
        });
        await(() -> body[0] != null);
        return body[0];
    }
}
