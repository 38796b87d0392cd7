/*
 * Non-cancelable license dialog: onCreate inflates the layout and wires the accept button, and
 * every onStart reads the HTML asset line by line into one string and loads it into the WebView.
 * Back presses and outside taps do not close it; the accept listener sets the activity's
 * prefsLoaded flag and dismisses it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.atkinsglobal.floodmap.FloodMapActivity;
import com.pbsj.floodmap.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A dialog window for presenting the end-user license agreement
 * within the application.
 */
public final class EulaDialog extends Dialog
{

	private String html;
	private Boolean loadAsUrl;

	public EulaDialog(Context context)
	{
		super(context);
		setTitle("License Agreement");
		setCancelable(false);
	}

	@Override
	protected final void onStart()
	{
		super.onStart();

		// Read the license HTML from the app's assets
		AssetManager mgr = FloodMapActivity.instance.getAssets();
		// Reading goes through the assets of FloodMapActivity.instance, so that instance must
		// exist before the dialog starts.
		InputStream input = null;
		StringBuffer buffer = new StringBuffer();
		try
		{
			input = mgr.open("fmm_eula.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			// readLine drops line endings, so the lines are joined with nothing between them.
			while ((html = reader.readLine()) != null)
			{
				buffer.append(html);
			}
		}
		catch (IOException e)
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// On a read error the buffer holds what was read so far, possibly nothing, and that is
		// what gets displayed.
		html = buffer.toString();
		loadAsUrl = false;

		WebView wv = (WebView) this.findViewById(R.id.webvieweula);
		if (loadAsUrl == false)
		{
			html = html.replace("%", "&#37;"); // Escape % signs so loadData does not read them as URL escapes
			wv.loadData(html, "text/html", "utf-8");
		}
		else
		{
			wv.loadUrl(html);
		}
	}

	@Override
	protected final void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		setContentView(R.layout.dlg_eula);

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new AcceptEulaListener(this));
	}

}
