// Stand-in for tests and the start: a Robolectric shadow of android.location.Geocoder's blocking
// lookups, answered from the addresses in the running StandInServer's data file. Not the real
// geocoding service; with no server running there is no service, and it answers null as Geocoder
// does then.
package standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer.Place;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	// the known addresses whose lines, joined with ", ", hold the name, ignoring case
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		if (StandInServer.running == null) return null;
		List<Address> found = new ArrayList<>();
		String wanted = name.toLowerCase(Locale.ROOT);
		for (Place place : places()) {
			if (found.size() < maxResults && String.join(", ", place.lines).toLowerCase(Locale.ROOT).contains(wanted)) {
				found.add(address(place));
			}
		}
		return found;
	}

	// the known address nearest to the point, when one lies within 1 km of it
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		if (StandInServer.running == null) return null;
		Place nearest = null;
		float[] metres = new float[1];
		float best = 1000;
		for (Place place : places()) {
			Location.distanceBetween(latitude, longitude, place.lat, place.lon, metres);
			if (metres[0] <= best) {
				best = metres[0];
				nearest = place;
			}
		}
		List<Address> found = new ArrayList<>();
		// At most one address comes back here whatever maxResults is, unlike Geocoder, which may
		// give up to maxResults; nor are latitude and longitude range-checked, where Geocoder
		// throws IllegalArgumentException.
		if (nearest != null && maxResults > 0) found.add(address(nearest));
		return found;
	}

	private static List<Place> places() {
		return StandInServer.running.places;
	}

	private static Address address(Place place) {
		Address a = new Address(Locale.US);
		a.setLatitude(place.lat);
		a.setLongitude(place.lon);
		a.setPostalCode(place.postalCode);
		for (int i = 0; i < place.lines.size(); i++) a.setAddressLine(i, place.lines.get(i));
		return a;
	}
}
