/*
 * Holds one LOMA pin's position, title and PDF link, and shows its PDF when activated. activate
 * first confines the target file to the external storage download folder, downloads the PDF there
 * if no copy exists, and then hands the file to an installed PDF viewer. A file already present is
 * reused without a request.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/******************************************************
*
* MapPin - MapItem implementation for LOMA pin detail
*
 ******************************************************/
public final class MapPin implements MapItem {
	public float latitude = 43.02f;
	public float longitude = -124.16f;
	public String title;
	public String caseNumber;
	public String pdfUrl;
	
	@Override
	public final GeoPoint getPoint() {
		// Degrees become the map's integer microdegrees by truncation, so latitude 40.5 gives
		// 40500000.
		int lat = (int)(latitude * 1E6);
		int lon = (int)(longitude * 1E6);
		
		return new GeoPoint(lat, lon);
	}
	
	@Override
	public final String getName() {
		return title;
	}

	@Override
	public final String getDescription() {
		return null;
	}
	
	@Override
	public final void activate(Context context, MapView mv) {
		File downloadDir = new File(Environment.getExternalStorageDirectory(), "/download/");
		// The file is named after caseNumber, so path parts in it could place the file outside the
		// folder; the check below turns such a name away.
		File pdf = new File(Environment.getExternalStorageDirectory(), "/download/" + caseNumber + ".pdf");
		
		if (!isWithin(downloadDir, pdf)) {
			Log.e("loadMap", "Invalid case number: " + caseNumber);
			return;
		}
		
		if (!pdf.exists()) {
			HttpURLConnection pdfConnection = null;
			OutputStream out = null;
			try {
				pdfConnection = (HttpURLConnection) new URL(pdfUrl).openConnection();
				pdfConnection.connect();
				InputStream in = pdfConnection.getInputStream();
				
				// The output is opened only after the connection yields a stream, so the cleanup
				// below deletes a file only when one was created.
				out = new FileOutputStream(pdf);
				
				byte[] b = new byte[1024];
				int count;
				
		        // Copies in 1024-byte chunks until read reports the end of the stream.
		        while ((count = in.read(b)) > 0) {
		        	out.write(b, 0, count);
		        }
		        
		        out.flush(); 
				out.close(); 
				in.close(); 
	            
				
				Log.v("loadPdf", pdfUrl.toString());
	        } catch (IOException e) {
	        	Log.e("loadMap", e.getMessage());
	        	// A partly written file is closed and removed, so a later tap downloads it again.
	        	if (out != null) {
	        		try {
	        			out.close();
	        		} catch (IOException x) {
	        		}
	        		pdf.delete();
	        	}
	        } finally {
	        	if (pdfConnection != null) {
	        		pdfConnection.disconnect();
	        	}
	        }
		}
		
		// This is checked again because the download above may have failed. The viewer opens only
		// when a whole file is present.
		if (pdf.exists()) {
			Uri path = Uri.fromFile(pdf);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			try
	        {
	        	// Without a viewer for application/pdf, a short toast is shown instead.
	        	context.startActivity(intent);
	        }
	        catch(ActivityNotFoundException e){
	        	Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
	        }
		}
		
		
	}
	
	/**
	 * Compares canonical paths, which resolve ".." parts and links. The separator is appended so
	 * that a sibling such as download2 does not pass as inside download; an I/O failure counts as
	 * outside.
	 */
	private static boolean isWithin(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
