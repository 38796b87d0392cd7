/*
 * Downloads one tile image for one layer and stores it as PNG in the cache file. TileCacheOverlay
 * sets the public fields and submits the task; run does nothing if the file already holds data,
 * otherwise requests baseUrl with layer, zoom, column, row and format parameters, decodes the
 * reply and writes it out again with PNG compression. Failures are logged and leave the file empty
 * or absent, which the overlay treats as a tile to request again.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task that downloads a single tile into the cache file.
 */
final class TileDownloadTask implements Runnable {
    
    public String layers;
    public String baseUrl;
    public int zoom;
    public long tileX;
    public long tileY;
    public File file;
    
    TileDownloadTask(TileCacheOverlay tileCache) {
        
    }
    
    @Override
    public final void run(){            
        // File.length is 0 for an empty or missing file, so only unfilled placeholders are
        // downloaded.
        if(file.length() <= 0){
            try{
                // E.g. layers a, zoom 12, tile 2048, 1361 gives
                // "?layers=a&zoom=12&x=2048&y=1361&format=image/png".
                String parameters = "?layers=" + layers  + "&zoom=" + zoom + "&x=" + tileX + "&y=" + tileY + "&format=image/png";
                URL url = new URL(baseUrl + parameters);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                Bitmap bitmap;
                try {
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                } finally {
                    // The connection is closed after decoding, or on error.
                    connection.disconnect();
                }
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                FileOutputStream out = new FileOutputStream(file);
                boolean saved = false;
                try {
                    // PNG is lossless, so the quality value 100 has no effect.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IOException("Tile not written: " + file);
                    }
                    out.flush();
                    saved = true;
                } finally {
                    out.close();
                    // A tile not wholly written is removed, so it is downloaded again.
                    if (!saved) {
                        file.delete();
                    }
                }
                Log.v("loadMapTile", url.toString());
            }catch(IOException x){
                Log.e("loadMapTile", x.getMessage());
            }
        }
    }
}
