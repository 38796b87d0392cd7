/*
 * Shows a saved location's name and description and starts its two reports. The flood report
 * button loads a FeatureReportLoader with this dialog as its listener. When loading ends,
 * onReportLoaded builds the HTML on the loader's thread and posts this object to the main looper.
 * run then opens the report dialog with the map picture. The PDF button hands the site to a
 * background thread.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pbsj.floodmap.R;

/**
 * Shows a location's name and description, with buttons for its flood report and its PDF report.
 */
public final class LocationInfoDialog extends Dialog implements LoadListener, Runnable {
	/**
	 * Package-private so that the click listeners can read the context, the site and the loader.
	 */
	Context context;
	FloodSite site;
	FeatureReportLoader loader;
	/**
	 * Passed on unchanged to the report dialog, where the e-mail attaches it.
	 */
	private String imageUri;
	/**
	 * Written on the loader's thread before the post and read in run on the main thread; the post
	 * orders the two.
	 */
	private String html;

	public LocationInfoDialog(Context context, FloodSite site, String imageUri) {
		super(context);
		// requestWindowFeature must come before setContentView, and calling it in the constructor
		// keeps it ahead of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.site = site;
		this.imageUri = imageUri;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_locationinfo);

		((TextView) findViewById(R.id.txtLocationName)).setText(site.getName());
		((TextView) findViewById(R.id.txtLocationDescription)).setText(site.getDescription());

		Button floodReportButton = (Button) findViewById(R.id.btnFloodReport);
		floodReportButton.setOnClickListener(new FloodReportListener(this));

		Button pdfReportButton = (Button) findViewById(R.id.btnPdfReport);
		pdfReportButton.setOnClickListener(new PdfReportListener(this));
	}

	// Called on the loader's thread; the report is shown on the main thread.
	public void onReportLoaded() {
		html = FloodReportGenerator.buildReportHtml(loader, site);
		// Dialogs must be shown from the main thread, so run is posted instead of being called
		// here.
		new Handler(Looper.getMainLooper()).post(this);
	}

	public void run() {
		ReportDialog dlg = new ReportDialog(context, html, false, imageUri);
		dlg.show();
	}
}
