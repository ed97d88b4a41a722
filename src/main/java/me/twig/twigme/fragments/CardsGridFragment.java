package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twig.twigme.R;

/**
 * A grid page (pagetype 6): the page's cards in numColumns columns. The cards are drawn by a
 * CardsListFragment inside this fragment, handed the same arguments, so search, filters, menus and
 * card actions are those of a list page.
 */
public class CardsGridFragment extends Fragment {

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public String orgZviceID = null;
    public boolean showFavPromptOnExit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_cards, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            businesstagid = bundle.getString("businesstagid");
            orgZviceID = bundle.getString("orgZviceID");
            showFavPromptOnExit = bundle.getBoolean("showFavPromptOnExit");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored grid finds its list again in the child fragment manager.
        if (getCardsList() == null) {
            CardsListFragment cardsListFragment = new CardsListFragment();
            cardsListFragment.setArguments(getArguments() != null ? new Bundle(getArguments()) : new Bundle());
            getChildFragmentManager().beginTransaction().add(R.id.child_cards_container, cardsListFragment).commitNow();
        }
    }

    CardsListFragment getCardsList() {
        return (CardsListFragment) getChildFragmentManager().findFragmentById(R.id.child_cards_container);
    }

    /**
     * Shows a same-page reply in numcolumns columns. fromRefresh is passed on as the list's search
     * flag, as MainActivity does for a list page.
     */
    public void initializeCards(int numcolumns, String cardsJson, boolean samePage, boolean retainAdapter, boolean fromRefresh) {
        CardsListFragment cardsList = getCardsList();
        if (cardsList == null || cardsList.getView() == null) {
            // The list has not drawn yet; it draws this reply when it does.
            Bundle bundle = cardsList != null ? cardsList.getArguments() : getArguments();
            if (bundle != null) {
                bundle.putString("cardsJson", cardsJson);
                bundle.putInt("numColumns", numcolumns);
            }
            return;
        }
        cardsList.numColumns = numcolumns == 0 ? 2 : numcolumns;
        cardsList.initializeCards(cardsJson, samePage, retainAdapter, fromRefresh);
    }

    public void setSearchFilterSortBackgroundColor(int color) {
        CardsListFragment cardsList = getCardsList();
        if (cardsList != null && cardsList.getView() != null) {
            cardsList.setSearchFilterSortBackgroundColor(color);
        }
    }
}
