// Stand-in for tests and the start: a Robolectric shadow of android.location.Geocoder's blocking
// lookups, answered from the addresses in the running StandInServer's data file. Not the real
// geocoding service; with no server running it knows no address.
package standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	// the known addresses whose lines, joined with ", ", hold the name, ignoring case
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<>();
		String wanted = name.toLowerCase(Locale.ROOT);
		for (Address a : known()) {
			if (found.size() < maxResults && lines(a).toLowerCase(Locale.ROOT).contains(wanted)) found.add(a);
		}
		return found;
	}

	// the known address nearest to the point, when one lies within 1 km of it
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<>();
		float[] metres = new float[1];
		float nearest = 1000;
		for (Address a : known()) {
			Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), metres);
			if (metres[0] <= nearest && maxResults > 0) {
				nearest = metres[0];
				found = List.of(a);
			}
		}
		return found;
	}

	private static String lines(Address a) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) lines.add(a.getAddressLine(i));
		return String.join(", ", lines);
	}

	private static List<Address> known() {
		List<Address> known = new ArrayList<>();
		StandInServer server = StandInServer.running;
		if (server == null) return known;
		for (String[] entry : server.addresses) {
			Address a = new Address(Locale.US);
			a.setLatitude(Double.parseDouble(entry[0]));
			a.setLongitude(Double.parseDouble(entry[1]));
			a.setPostalCode(entry[2]);
			for (int i = 3; i < entry.length; i++) a.setAddressLine(i - 3, entry[i]);
			known.add(a);
		}
		return known;
	}
}
