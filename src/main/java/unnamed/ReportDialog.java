/*
 * Shows report HTML in a WebView, or the page at a URL when loadAsUrl is true. Its Email button is
 * handled by EmailReportListener, which reads html and imageUri from this dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.pbsj.floodmap.R;

/**
 * Creates a ReportDialog that can display either raw html data or url
 * 
 */
public final class ReportDialog extends Dialog {
    /**
     * Unboxed in onStart, so it must not be null.
     */
    private Boolean loadAsUrl;
    String imageUri;
    String html;
	
    /**
     * Creates a ReportDialog that can display either raw html data or url
     */
	public ReportDialog(Context context, String content, Boolean loadAsUrl, String imageUri) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.html = content;
		this.loadAsUrl = loadAsUrl;
		this.imageUri = imageUri;
	}

	protected void onStart() {
    	super.onStart();
	    WebView webViewReport = (WebView) findViewById(R.id.webviewreport);
	    webViewReport.getSettings().setJavaScriptEnabled(true);
	    webViewReport.getSettings().setBuiltInZoomControls(true);
	    if (!loadAsUrl) {
	    	// Percent signs become &#37; so loadData does not read them as escapes, e.g. in '5 %'
	    	// discounts. html keeps the escaped form, which the email conversion turns back into
	    	// '%'.
	    	html = html.replace("%", "&#37;");
	    	webViewReport.loadData(html,  "text/html", "utf-8");
        } else {
        	webViewReport.loadUrl(html);
        }
    }
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_report);

        final Button emailButton = (Button) findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(new EmailReportListener(this));
	}
}
