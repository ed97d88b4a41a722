/*
 * Hosts a CardsMapFragment on a page of cards together with a user location. It checks which cards
 * become markers, where the camera points, and that tapping an info window shows that card in a
 * child CardsListFragment until a map click removes it. A second initMap call with no located
 * cards checks that the camera falls back to the user's position.
 */
package me.twig.twigme.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsMapFragmentTest {

    @Test
    public void locatedCardsBecomeMarkersAndATappedMarkerShowsItsCard() {
        CardsMapFragment map = new CardsMapFragment();
        Bundle bundle = new Bundle();
        // Of five cards only Depot and Yard get markers: the textcard has no latLong, "north" does
        // not parse, and a latitude of 95 is outside -90 to 90. Depot's value has a space after
        // the comma.
        bundle.putString("cardsJson", "{\"pagetype\":3,\"data\":{\"elements\":["
                + "{\"cardType\":\"locationcard\",\"cardId\":1,\"title\":\"Depot\",\"latLong\":\"13.0, 77.5\",\"address\":\"Ring Rd\"},"
                + "{\"cardType\":\"textcard\",\"cardId\":2,\"title\":\"No place\"},"
                + "{\"cardType\":\"locationcard\",\"cardId\":3,\"title\":\"Broken\",\"latLong\":\"north\"},"
                + "{\"cardType\":\"locationcard\",\"cardId\":4,\"title\":\"Far\",\"latLong\":\"95,10\"},"
                + "{\"cardType\":\"locationcard\",\"cardId\":5,\"title\":\"Yard\",\"latLong\":\"14.0,78.5\"}]}}");
        bundle.putDouble("myLocationLat", 12.0);
        bundle.putDouble("myLocationLong", 76.5);
        map.setArguments(bundle);
        CardsPagerFragmentTest.host(map);

        List<Marker> markers = map.googleMap.getMarkers();
        // Markers keep the page order and carry the title, with the address as the snippet.
        assertEquals(2, markers.size());
        assertEquals(Arrays.asList("Depot", "Yard"), Arrays.asList(markers.get(0).getTitle(), markers.get(1).getTitle()));
        assertEquals(new LatLng(13.0, 77.5), markers.get(0).getPosition());
        assertEquals("Ring Rd", markers.get(0).getSnippet());
        // the camera takes in the user and every marker
        assertEquals(new LatLng(13.0, 77.5), map.googleMap.getCameraPosition().target);

        markers.get(1).showInfoWindow();
        // The info window is shown before the click on it is simulated.
        map.googleMap.performInfoWindowClick(markers.get(1));
        View cardHolder = map.getView().findViewById(me.twig.twigme.R.id.map_card_container);
        assertEquals(View.VISIBLE, cardHolder.getVisibility());
        // The container holds a CardsListFragment showing only the tapped marker's card.
        CardsListFragment shown = (CardsListFragment) map.getChildFragmentManager().findFragmentById(me.twig.twigme.R.id.map_card_container);
        assertEquals(Arrays.asList("Yard"), CardsPagerFragmentTest.titles(shown));

        // A click anywhere on the map hides the container and removes the child fragment.
        map.googleMap.performMapClick(new LatLng(0, 0));
        assertEquals(View.GONE, cardHolder.getVisibility());
        assertNull(map.getChildFragmentManager().findFragmentById(me.twig.twigme.R.id.map_card_container));

        // a page without located cards centres on the user
        map.initMap("{\"data\":{\"elements\":[{\"cardType\":\"textcard\",\"title\":\"No place\"}]}}", 1.5, 2.5);
        // The earlier markers are cleared and none are added.
        assertEquals(0, map.googleMap.getMarkers().size());
        CameraPosition camera = map.googleMap.getCameraPosition();
        assertEquals(new LatLng(1.5, 2.5), camera.target);
        // Centring on the user uses zoom 14.
        assertEquals(14f, camera.zoom, 0f);
    }
}
