package me.twig.twigme.fragments;

import me.twig.twigme.R;

/**
 * The home page (pagetype 9): the pages of a pager JSON swiped side by side, with a row of dots
 * for the pages instead of tabs.
 */
public class HomeScreenPagerFragment extends CardsPagerFragment {

    @Override
    int getLayoutResId() {
        return R.layout.fragment_home_screen_pager;
    }

    /**
     * Rebuilds the pages from a same-page reply; the page on screen stays.
     */
    public void initViewPagerAndTabs(String cardsJson) {
        setupPagerAndTabs(true, false, cardsJson, bgImgUrl, toolbarbgimgurl, businesstagid, numColumns, false, getActiveTab());
    }
}
