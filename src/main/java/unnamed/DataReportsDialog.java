/*
 * Report picker dialog: onCreate inflates its layout and gives each of six buttons a listener that
 * holds this dialog and calls openReportPage with a fixed HTML file name. openReportPage appends
 * that name to a base web address and hands the result to whatever app handles ACTION_VIEW for it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.pbsj.floodmap.R;

public final class DataReportsDialog extends Dialog
{

	private Context context;

	public DataReportsDialog(Context context)
	{
		super(context);
		// Kept so openReportPage can start an activity after construction.
		this.context = context;
		setTitle("View Reports");
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before the findViewById calls, which search this layout.
		setContentView(R.layout.dlg_datareports);

		Button btnInsurPolEffect = (Button) findViewById(R.id.btnInsurPolEffect);
		btnInsurPolEffect.setOnClickListener(new InsurPolEffectListener(this));

		Button btnSignificantEvents = (Button) findViewById(R.id.btnSignificantEvents);
		btnSignificantEvents.setOnClickListener(new SignificantEventsListener(this));

		Button btnInsurClaimState = (Button) findViewById(R.id.btnInsurClaimState);
		btnInsurClaimState.setOnClickListener(new StateClaimsListener(this));

		Button btnHistoricFloodState = (Button) findViewById(R.id.btnHistoricFloodState);
		btnHistoricFloodState.setOnClickListener(new StateDamageListener(this));

		Button btnOccupLoss = (Button) findViewById(R.id.btnOccupLoss);
		btnOccupLoss.setOnClickListener(new OccupancyLossesListener(this));

		Button btnHistoricFlood = (Button) findViewById(R.id.btnHistoricFlood);
		btnHistoricFlood.setOnClickListener(new NationalDamageListener(this));

	}

	final void openReportPage(String pageName)
	{
		// The name is appended as is; for example, damage_state.html lands right after the base
		// address's trailing slash.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.example/" + pageName));
		// If no installed app can view the address, startActivity throws
		// ActivityNotFoundException.
		context.startActivity(i);
	}

}
