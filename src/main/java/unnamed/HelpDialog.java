/*
 * A help menu dialog whose four buttons each give their listener this dialog. The listener then
 * calls openHelpPage with an asset file name.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.pbsj.floodmap.R;

/**
 * Dialog of help buttons; each button shows one help page from the app's assets.
 */
public final class HelpDialog extends Dialog
{

	/**
	 * The caller's context, kept because the page dialog is built on it rather than on this
	 * dialog.
	 */
	private Context context;

	public HelpDialog(Context context)
	{
		super(context);
		this.context = context;
		setTitle("Help");
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_help);

		Button btnGettingStarted = (Button) findViewById(R.id.btnGettingStarted);
		btnGettingStarted.setOnClickListener(new GettingStartedListener(this));

		Button btnLinks = (Button) findViewById(R.id.btnLinks);
		btnLinks.setOnClickListener(new LinksListener(this));

		Button btnReportSettings = (Button) findViewById(R.id.btnReportSettings);
		btnReportSettings.setOnClickListener(new ReportSettingsListener(this));

		Button btnEula = (Button) findViewById(R.id.btnEula);
		btnEula.setOnClickListener(new EulaLinkListener(this));
	}

	final void openHelpPage(String pageName)
	{
		ReportDialog dlg = new ReportDialog(context, "file:///android_asset/" + pageName, true, null);
		dlg.show();
	}

}
