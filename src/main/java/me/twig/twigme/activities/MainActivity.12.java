package me.twig.twigme.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.helpers.UpdateCardsParam;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.Utils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity  implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    //--------------------------------------------------------------
    // Static Members
    //--------------------------------------------------------------
    private static int currentLevel;

    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;
    //--------------------------------------------------------------
    // Members
    //--------------------------------------------------------------
    Activity thisActivity;

    private Spinner spinner_context;
    List<ContextModel>  contextUserList = new ArrayList<>();
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    private UpdateCardsParam updateCardsParam = null;

    public void changeCalendarView(String weekParam, int monthParam, String totalweekdayName,String totalmonthdayName, String favoriteEndpoint, String starEndpoint, String sharedByMeEndpoint) {
        Log.e("TwigMe", "changeCalendarView:" + weekParam);
        setCurrentUrlParameters(currentUrl, currentMethod, currentJsonData, true);

        // Swipe-to-refresh is turned off while the pushed fragment is showing.
        setCurrentSwipeToRefreshStatus(false);
        enableSwipeToRefresh(false);

        CalendarFragment CalendarViewFragmentes = CalendarFragment.newInstance(weekParam,monthParam,totalweekdayName,false ,totalmonthdayName,favoriteEndpoint,starEndpoint,sharedByMeEndpoint);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.add(R.id.fragment, CalendarViewFragmentes, "fragment" + currentLevel);
        ft.addToBackStack(null);
        // Commits even after the activity state is saved; the transaction may then be lost if the
        // activity is recreated.
        ft.commitAllowingStateLoss();
    }

    public void showSingleCardFragment(CardModel cardModel, String type, String url, String createUrl, String nollaneed, String dateValue) {
        setCurrentSwipeToRefreshStatus(false);
        enableSwipeToRefresh(false);

        CardFragment cardFragment = CardFragment.createInstance(cardModel, type, url, createUrl, nollaneed, dateValue);


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // A calendar beneath is hidden, not removed, so popping the back stack shows it again.
        if (frag instanceof CalendarFragment) { ft.hide(frag); }
        ft.add(R.id.fragment, cardFragment, "fragment" + currentLevel);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

    }


    public void callLoader(final Bundle bundle) {
        String mPostValue="";
        // A missing "POST" entry defaults the method to "GET".
        if(bundle.getString("POST") != null)
            mPostValue=bundle.getString("POST");
        else
            mPostValue="GET";

        String nextPageJsonUrl=bundle.getString("NEXT_PAGE_JSON_URL");
        // stays the plain URL when the user selection cannot be appended
        String mSendUrl=nextPageJsonUrl;
        // The user selection is appended only when contexts are loaded; the selected spinner item
        // must then be a ContextModel.
        if(contextUserList.size()>0) {
            try{
                JSONObject  mjsonObject = new JSONObject();
                mjsonObject.put("selected",((ContextModel) spinner_context.getSelectedItem()).getUsertagid());
                Uri uri = Uri.parse(nextPageJsonUrl);
                List<String> mList= uri.getQueryParameterNames();
                // With no query yet the selection starts the query, e.g. "list" becomes
                // "list?users={...}"; otherwise it is appended as "list?a=1&users={...}".
                if(mList.size()==0){
                    mSendUrl=nextPageJsonUrl.concat("?users=").concat(mjsonObject.toString());
                } else{
                    mSendUrl=nextPageJsonUrl.concat("&users=").concat(mjsonObject.toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            mSendUrl=nextPageJsonUrl;
        }




        TwigmeAPI.fetch(thisActivity
                , currentLevel
                ,mSendUrl,
                mPostValue, bundle.getString("NEXT_PAGE_JSON"),
                true,
                null,

                new TwigmeAPI.IAPICallback()
                {
                    @Override
                    public void success(TwigmeAPI.CallResult _result)
                    {
                        // Responses for a level other than the current one are dropped, so a reply
                        // that arrives after the user has moved on never overwrites the newer
                        // screen.
                        if (currentLevel == _result.getId())
                        {
                            apiResponseSource.sourceJson = _result.getResponseText();
                            // The raw text is kept because apiResponseSource is replaced by the
                            // parsed object below, and updateCards needs the unparsed response.
                            String sourceJsonResponse= _result.getResponseText();
                            // Gson is only reached with non-null text; a null body ends here with
                            // a toast.
                            if (apiResponseSource.sourceJson == null) {
                                showToast("Error in loading.");
                                return;
                            }
                            apiResponseSource = new Gson().fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
                            if (apiResponseSource.error) {
                                showToast("Error in loading.");
                                return;
                            }
                            // Reset on every successful load so a tab page number from an earlier
                            // call never carries into this one.
                            updateCardsParam = null;
                            //--------------------------------------------------------------
                            int cardsPosition=bundle.getInt("position");
                            // -1 means the bundle has no tab page number, and then updateCards
                            // gets null.
                            int tabOriginatingPageNumber = bundle.getInt("tabPageNumber", -1);
                            if (tabOriginatingPageNumber != -1) {
                                // pass the originating fragment page number of the tab
                                updateCardsParam = new UpdateCardsParam();
                                updateCardsParam.setTabPageNumber(bundle.getInt("tabPageNumber"));
                            }

                            updateCards(sourceJsonResponse
                                    ,true
                                    ,true,
                                    cardsPosition,
                                    false
                                    ,updateCardsParam);
                        }
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult _result)
                    {
                        // Appending "" shows "null" instead of failing when there is no failure
                        // message.
                        Utils.showToast(thisActivity,_result.getFailureMessage()+"");
                        Log.e("TwigMe",_result.getFailureMessage()+"");
                    }
                });
    }




}
