/*
 * Checks the offline reverse geocoder on four fixed points, near Dallas, Toronto, Yellowknife and
 * Monterrey. The HOS country is resolved first, and the nearest place is then searched only within
 * that country. Each result becomes one string, so a single equality covers the country id, the
 * place with its state code, and the place's country name.
 */
package com.calvirix.driverlog.geocode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReverseGeoCodeTest {

    /** As GPSTracker.getPalceFromInternalDB: HOS country first, then the nearest place in it. */
    private static String lookup(double lat, double lon) {
        Context context = RuntimeEnvironment.getApplication();
        String countryId = GeocodeListBuilder.getCountryIdForHOS(context, lat, lon);
        GeoName place = ReverseGeoCode.getNearestPlace(lat, lon, countryId);
        // For 32.85, -96.85 the parts are "us", "Dallas,TX" and "United States", joined by single
        // spaces.
        return countryId + " " + GeoName.getFormatedString(place) + " " + place.country;
    }

    @Test
    public void nearestPlaceGivesPlaceStateAndHosCountry() {
        assertEquals("us Dallas,TX United States", lookup(32.85, -96.85));
        assertEquals("canada Toronto,ON Canada", lookup(43.70, -79.42));
        assertEquals("canada Yellowknife,NT Canada", lookup(62.40, -114.30));
        assertEquals("mexico Monterrey,NLE Mexico", lookup(25.70, -100.30));
    }
}
