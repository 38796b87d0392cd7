/*
 * Geocodes the text typed into the comparison dialog, adds the first match as a pin on the
 * dialog's shared MarkerOverlay, and rebinds the address list to the updated pins. An empty field
 * does nothing. A failed geocode shows an error alert and leaves the field untouched. A geocode
 * with no match adds nothing but still clears the field.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Address;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.pbsj.floodmap.R;

import java.io.IOException;
import java.util.List;

final class AddAddressListener implements OnClickListener {
	private ComparisonDialog dialog;

	AddAddressListener(ComparisonDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		final EditText txtNewLocation = (EditText) dialog.findViewById(R.id.txtNewLocation);

		String addressString = txtNewLocation.getText().toString();
		if (!addressString.equals("")) {
			List<Address> addressList = null;
			try {
				addressList = dialog.geocoder.getFromLocationName(addressString, 1);
				if (addressList != null && addressList.size() > 0) {
					Address address = addressList.get(0);
					// GeoPoint takes microdegrees, so degrees are scaled by a million and
					// truncated toward zero, e.g. 27.9506 becomes 27950600.
					GeoPoint geoPoint = new GeoPoint((int) (address.getLatitude() * 1E6),
							(int) (address.getLongitude() * 1E6));

					FloodSite site = new FloodSite(geoPoint, addressString);
					site.setAddress(addressString);
					String postal = address.getPostalCode();
					if (postal != null) {
						site.setZipCode(postal);
					}
					dialog.locations.addPin(site);

				}
			} catch (IOException e) {
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(dialog.context);
				builder.setMessage("Error: " + e.getMessage())
				.setCancelable(false)
				.setNegativeButton("Ok", new CancelDialogListener(this));
				AlertDialog alert = builder.create();
				alert.show();
				// Returning here skips the list refresh and the clearing, so the typed address
				// stays for another try.
				return;
			}

			ListView list = (ListView) dialog.findViewById(R.id.lstAddress);
			list.setAdapter(new ArrayAdapter<FloodSite>(v.getContext(), R.layout.list_view,
					dialog.locations.getPins()));
			txtNewLocation.setText("");

			InputMethodManager imm = (InputMethodManager) dialog.context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard once the entry has been handled.
			imm.hideSoftInputFromWindow(txtNewLocation.getWindowToken(), 0);

		}
	}

}
