package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import me.twig.twigme.activities.MainActivity;

/**
 * A pager of card grids (pagetype 12), each tab a grid of numColumns columns. Its cards change as
 * the user opens them (their notifications get read), so the page is fetched again each time the
 * user comes back to it.
 */
public class CardsNotificationsPagerGridFragment extends CardsPagerFragment {

    /**
     * True once a later page covered this one; the next onFragmentPopBack then reloads it.
     */
    boolean coveredSinceShown = false;

    private final FragmentManager.OnBackStackChangedListener coverWatcher = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager() != null && isAdded() && getId() != 0
                    && getFragmentManager().findFragmentById(getId()) != CardsNotificationsPagerGridFragment.this) {
                coveredSinceShown = true;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().addOnBackStackChangedListener(coverWatcher);
    }

    @Override
    public void onDestroy() {
        if (getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(coverWatcher);
        }
        super.onDestroy();
    }

    public void initViewPagerAndTabs(boolean samePage, String cardsJson, int numcolumns, String bgImgUrl, String toolbarBgImgUrl, String toolBarThemeData, String businesstagid) {
        this.toolBarThemeData = toolBarThemeData;
        setupPagerAndTabs(samePage, false, cardsJson, bgImgUrl, toolbarBgImgUrl, businesstagid, numcolumns, false, getActiveTab());
    }

    /**
     * Called when this page is on top again. Only a return from a page that covered it reloads
     * it, once however often the host calls; the reply comes back through initViewPagerAndTabs.
     */
    public void onFragmentPopBack() {
        if (!coveredSinceShown) {
            return;
        }
        coveredSinceShown = false;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshCards(false);
        }
    }
}
