package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import me.twig.twigme.R;
import me.twig.twigme.models.CardModel;

/**
 * One card on a page of its own, such as a calendar event opened from the calendar. The card is
 * drawn by a CardsListFragment inside this fragment, so its actions work as on a list page.
 */
public class CardFragment extends Fragment {

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String orgZviceID = null;

    private CardModel cardModel;

    /**
     * The card travels in the arguments as its JSON, so the page survives being recreated.
     */
    public static CardFragment createInstance(CardModel cardModel, String title, String bgImgUrl, String toolbarBgImgUrl, String toolBarThemeData, String orgZviceID) {
        CardFragment cardFragment = new CardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardJson", new Gson().toJson(cardModel));
        bundle.putString("title", title);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("toolBarThemeData", toolBarThemeData);
        bundle.putString("orgZviceID", orgZviceID);
        cardFragment.setArguments(bundle);
        cardFragment.cardModel = cardModel;
        return cardFragment;
    }

    /**
     * The card shown, or null when the fragment was made without one.
     */
    public CardModel getCardModel() {
        if (cardModel == null && getArguments() != null && getArguments().getString("cardJson") != null) {
            cardModel = new Gson().fromJson(getArguments().getString("cardJson"), CardModel.class);
        }
        return cardModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_cards, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            orgZviceID = bundle.getString("orgZviceID");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.child_cards_container) == null) {
            // A page whose only element is the card, drawn in one column.
            JsonArray elements = new JsonArray();
            if (getCardModel() != null) {
                elements.add(new Gson().toJsonTree(getCardModel()));
            }
            JsonObject data = new JsonObject();
            data.add("elements", elements);
            JsonObject page = new JsonObject();
            page.add("data", data);
            CardsListFragment cardsListFragment = CardsListFragment.createInstance(page.toString(), false, false, 1, bgImgUrl, toolbarbgimgurl, orgZviceID, -1);
            getChildFragmentManager().beginTransaction().add(R.id.child_cards_container, cardsListFragment).commitNow();
        }
    }
}
