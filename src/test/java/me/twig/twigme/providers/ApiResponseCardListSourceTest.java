/*
 * Parses one full card-list response with Gson into ApiResponseCardListSource and checks how each
 * part reaches the models. That covers the card's typed getters, its workflow metadata stored as a
 * JSON string, and its actions with input widget properties. It also covers the page-level
 * actions, theme, horizontal filters and calendar day-view actions. The search-and-filter block is
 * then read through CardListDataSource, including a filter element that arrives already selected.
 */
package me.twig.twigme.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.WFMetadataModel;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseCardListSourceTest {

    /**
     * The page has one card with two actions: an INPUT action with an EditText input, and a FETCH
     * action that runs on card click and is hidden. wfMetaData and the action's data are JSON sent
     * as strings, hence the double escaping.
     */
    private static final String PAGE = "{\"error\":false,\"saveOffline\":true,\"data\":{"
            + "\"elements\":[{\"tagId\":\"T1\",\"cardType\":\"textcard\",\"cardId\":\"12\",\"title\":\"Pump\","
            + "\"subTitle\":\"Hall 2\",\"content\":\"Check oil\",\"showHeader\":true,\"imageUrls\":[\"http://i/1.png\"],"
            + "\"fullWidthCard\":true,\"validity\":1,\"ctUrl\":\"http://s/card/12\",\"ctMethod\":\"GET\","
            + "\"labels\":[{\"title\":\"urgent\",\"labelColor\":\"#ff0000\"}],\"cardMetaModel\":{\"status\":\"locked\"},"
            + "\"wfMetaData\":\"{\\\"tags\\\":{\\\"task\\\":\\\"design\\\",\\\"estimate\\\":\\\"estimate::5\\\"},\\\"tagsObjectKey\\\":\\\"tags\\\"}\","
            + "\"cardHeaderModel\":{\"color\":\"#fff\"},"
            + "\"actions\":[{\"actionType\":\"INPUT\",\"title\":\"Report\",\"actionUrl\":\"http://s/report\",\"method\":\"POST\","
            + "\"data\":\"{\\\"id\\\":12}\",\"searchData\":{\"search_url\":\"http://s/search\"},"
            + "\"inputs\":[{\"widget\":\"android.widget.EditText\",\"properties\":[{\"name\":\"HINT\",\"value\":\"Note\"},"
            + "{\"name\":\"LIST\",\"values\":[\"a\",\"b\"],\"metadata\":[{\"displayText\":\"A\",\"returnObject\":\"1\",\"dep_id\":\"d\"}]}]}]},"
            + "{\"actionType\":\"FETCH\",\"callOnCardClick\":\"1\",\"visibility\":false}]}],"
            + "\"actions\":[{\"actionType\":\"SEARCH\",\"title\":\"Find\",\"showInDayView\":true}],"
            + "\"custom_theme\":{\"flat\":true,\"showBorder\":false,\"timeLineView\":true},"
            + "\"horizontalFilterArr\":[{\"label\":\"Open\",\"value\":\"open\",\"url\":\"http://s/open\",\"method\":\"GET\"}],"
            + "\"calendarDayViewActions\":{\"message\":\"Hold to add\",\"actions\":[{\"actionType\":\"ON_DEMAND\"}]},"
            + "\"searchAndFilter\":{\"showSearch\":true,\"searchModel\":{\"url\":\"http://s/find\",\"method\":\"POST\","
            + "\"jsondata\":\"{}\",\"hint\":\"Search\",\"inAppSearch\":true},"
            + "\"filterModel\":[{\"key\":\"status\",\"label\":\"Status\",\"filterElements\":[{\"elementLabel\":\"Open\","
            + "\"type\":\"CheckBox\",\"value\":\"open\",\"select\":true}]}],"
            + "\"sortModel\":[{\"label\":\"Newest\",\"value\":\"new\"}]}}}";

    @Test
    public void aPageOfCardsWithActionsInputsAndSearchParses() throws Exception {
        Gson gson = new Gson();
        ApiResponseCardListSource page = gson.fromJson(PAGE, ApiResponseCardListSource.class);
        // saveOffline is read from the top level of the response, outside "data".
        assertTrue(page.saveOffline);

        CardModel card = page.data.elements.get(0);
        assertEquals("textcard", card.getCardType());
        // cardId is sent as the string "12", and getCardId returns the number 12.
        assertEquals(12, card.getCardId());
        assertEquals("Pump", card.getTitle());
        // showHeader is sent as the boolean true, and getShowHeader returns the string "true".
        assertEquals("true", card.getShowHeader());
        assertArrayEquals(new String[]{"http://i/1.png"}, card.getImageUrls());
        assertTrue(card.isFullWidthCard());
        assertTrue(card.isWorkflowTaskSubmissionViewAndShowEditAction());
        assertEquals("#ff0000", card.getLabels().get(0).getLabelColor());
        assertEquals("locked", card.getCardMetaModel().getStatus());
        // cardHeaderModel is kept as a JSON tree, so fields are read through getAsJsonObject.
        assertEquals("#fff", card.getCardHeaderModel().getAsJsonObject().get("color").getAsString());
        // wfMetaData stays a string and needs a second parse into WFMetadataModel.
        WFMetadataModel wf = gson.fromJson(card.getWfMetaData(), WFMetadataModel.class);
        assertEquals("design", wf.getTags().getTask());
        // The estimate keeps its "estimate::" prefix unchanged.
        assertEquals("estimate::5", wf.getTags().getEstimate());

        InputWidgetDataSource action = card.getInputWidgetDataSources()[0];
        assertEquals("INPUT", action.actionType);
        // The action's data is a string of JSON and is parsed separately.
        assertEquals(12, new JSONObject(action.data).getInt("id"));
        assertEquals("http://s/search", action.getSearchData().getSearch_url());
        // The response sets no callOnCardClick for this action, and the getter gives "0".
        assertEquals("0", action.getCallOnCardClick());
        // No visibility is sent for this action, and it reads as visible.
        assertTrue(action.isVisibility());
        // Property 0 is the HINT with a single value; property 1 is the LIST with a values array
        // and metadata.
        InputWidgetDataModel.WidgetProperties[] properties = action.inputs[0].getProperties();
        assertEquals("android.widget.EditText", action.inputs[0].getWidget());
        assertEquals("Note", properties[0].getValue());
        assertArrayEquals(new String[]{"a", "b"}, properties[1].getValues());
        assertEquals("1", properties[1].getMetadata()[0].getReturnObject());
        assertEquals("d", properties[1].getMetadata()[0].getDep_id());
        InputWidgetDataSource cardClick = card.getInputWidgetDataSources()[1];
        assertEquals("1", cardClick.getCallOnCardClick());
        // The second action sets visibility false explicitly, which overrides the visible default.
        assertFalse(cardClick.isVisibility());

        // Page-level actions, theme, horizontal filters and day-view actions sit beside "elements"
        // inside "data".
        assertTrue(page.data.actions.get(0).isShowInDayView());
        assertTrue(page.data.custom_theme.isFlat());
        assertTrue(page.data.custom_theme.isTimeLineView());
        assertEquals("http://s/open", page.data.horizontalFilterArr.get(0).getUrl());
        assertEquals("Hold to add", page.data.calendarDayViewActions.getMessage());
        assertEquals("ON_DEMAND", page.data.calendarDayViewActions.getActions()[0].actionType);

        // The list screens read search and filter from the "data" object alone
        String data = new JSONObject(PAGE).getString("data");
        // getString returns the nested "data" object as JSON text, which Gson then parses on its
        // own.
        SearchFilterSortModel searchAndFilter = gson.fromJson(data, CardListDataSource.class).searchAndFilter;
        assertTrue(searchAndFilter.isShowSearch());
        assertTrue(searchAndFilter.getSearchModel().isInAppSearch());
        assertEquals("Search", searchAndFilter.getSearchModel().getHint());
        // The "open" element arrives with select true, so it already appears in the key-value
        // filter.
        assertEquals("{\"status\":[\"open\"]}", searchAndFilter.getKeyValueTypeFilter());
        // No sort option is selected in the response, so the result is null.
        assertNull(searchAndFilter.getSelectedSort());
    }
}
