/*
 * Draws map tiles over a map view from a per-source cache on external storage and fetches missing
 * ones in the background. draw works out which tiles cover the screen at the current zoom, and
 * drawTile shows each layer's tile from an in-memory bitmap table, else from its cache file, else
 * creates an empty placeholder file and queues a TileDownloadTask on a five-thread pool. The task
 * fills the file, so a later draw decodes and shows it. clearCache empties both caches. Files live
 * in mapcache/<absolute hash of the base URL> under the external storage root.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Map overlay that draws tiles cached on the external storage and downloads
 * missing tiles in the background.
 */
public final class TileCacheOverlay extends Overlay implements TileOverlay {
    /**
     * Alpha 85 of 255 draws tiles at one third opacity, so the map shows through.
     */
    private Paint paint = new Paint();
    /**
     * Base URL of the tile server; its absolute hashCode names the cache directory, and the
     * download tasks request it.
     */
    private String cacheName;
    private LayerConfig source;
    /**
     * Zoom the bitmaps in bitmapCache belong to; a change clears them.
     */
    private int lastZoom = 0;
    /**
     * Five core threads; further downloads wait in its queue.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Decoded tiles keyed like their cache file names; draw clears it once it holds more than 40.
     */
    private Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
    
    /**
     * Creates a new tile cache overlay and its download executor.
     *
     * @param baseUrl The base url to build tile urls from
     */
    public TileCacheOverlay(String baseUrl, LayerConfig source) {
        this.cacheName = baseUrl;
        this.source = source;
        executor = new ScheduledThreadPoolExecutor(5);
        paint.setAlpha(85);
    }
    
    @Override
    public final void clearCache() {
        File sdCard = Environment.getExternalStorageDirectory();
        // Only files directly in this source's directory are deleted; other sources' directories
        // are left alone.
        File dir = new File (sdCard, "/mapcache/" + Math.abs(cacheName.hashCode()) + "/");
        if (dir.exists()) {
            File[] list = dir.listFiles();
            for (int x = 0; x < list.length; x++) {
                list[x].delete();
            }
        }
        // Memory copies are dropped too, so the next draw reloads or redownloads every tile.
        bitmapCache.clear();
    }
    
    /**
     * Degrees become radians, then the Web Mercator tile formula gives column floor((lon+180)/360
     * × 2^zoom) and row floor((1 − ln(tan lat + sec lat)/π)/2 × 2^zoom); e.g. lon 0, lat 0 at zoom
     * 12 give tile 2048, 2048.
     */
    private TileKey tileAt(int zoom, GeoPoint location) {
        double longitude = ( ( location.getLongitudeE6() / 1E6)* Math.PI )/180f;
        double latitude = ( ( location.getLatitudeE6() / 1E6) * Math.PI ) / 180f;
        return new TileKey(this, (long)Math.floor( (1 + (longitude / Math.PI) ) / 2 * (Math.pow(2, zoom) ) ),
            (long)Math.floor( (1 - (  Math.log( Math.tan(latitude) + 1 / Math.cos(latitude) ) / Math.PI ) ) / 2 *  ( Math.pow(2, zoom) ) )
        );
    }
    /**
     * Draw the tiles to the screen.
     *
     * @see Overlay#draw(android.graphics.Canvas, MapView, boolean).
     */
    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        // Tiles are requested at one less than the map's zoom level, and only from tile zoom 12,
        // that is map zoom 13, upward; below that nothing is drawn.
        int zoom = mapView.getZoomLevel() - 1;
        if (zoom >= 12) {
            if (bitmapCache.size() > 40) {
                bitmapCache.clear();
            }
            if (lastZoom != zoom) {
                bitmapCache.clear();
                lastZoom = zoom;
            }
            File sdCard = Environment.getExternalStorageDirectory();
            // Made before tiles are looked up so placeholder files can be created in it.
            File dir = new File (sdCard, "/mapcache/" + Math.abs(cacheName.hashCode()) + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Projection proj = mapView.getProjection();
            GeoPoint[] drawBounds = new GeoPoint[2];
            // The top-left and bottom-right screen corners give the first and last tile; rows grow
            // southward, so both loops count upward.
            drawBounds[0] = proj.fromPixels(0, 0);
            drawBounds[1] = proj.fromPixels(canvas.getWidth(), canvas.getHeight());
            
            TileKey t1 = tileAt(zoom, drawBounds[0]);
            TileKey t2 = tileAt(zoom, drawBounds[1]);
            for (long x = t1.x; x <= t2.x; x++) {
                for (long y = t1.y; y <= t2.y; y++) {
                    drawTile(dir, new TileKey(this, x, y), canvas, mapView, zoom);
                }
            }
        }
    }
    
    /**
     * Works out the tile's screen rectangle from its world-pixel edges, then for each layer draws
     * the bitmap from memory or file, or queues its download.
     */
    private void drawTile(File dir, TileKey tile, Canvas canvas, MapView mapView, int zoom) {
        Point ptLeft = new Point();
        Point ptRight = new Point();
        // Edges in world pixels at 256 per tile; r and b are the last pixel inside the tile, e.g.
        // tile x 0 spans pixels 0 to 255.
        long l = tile.x * 256;
        long r = (256 * (tile.x + 1) - 1);
        long b = (256 * (tile.y + 1) - 1);        
        long t = tile.y * 256;
        // Pixels map linearly to longitude: at zoom 0, tile 0 gives west −180 and east 360 ×
        // 255/256 − 180 = 178.59375.
        float west = (float)(l * 360 / (256d * Math.pow(2d, zoom)) - 180d);
        float east = (float)(360 * r / (256d * Math.pow(2d, zoom)) - 180d);
        float worldSize = (float)(256d * Math.pow(2d, zoom));
        // Latitude comes from the inverse Mercator projection, asin((e^(2y) − 1)/(e^(2y) + 1))
        // with y = (0.5 − pixel/worldSize) × 2π, times 57.29577951308232 degrees per radian; the
        // top pixel at any zoom gives about 85.05 degrees.
        float north = (float)Math.pow(Math.E, (0.5d - t / worldSize) * 4.0d * Math.PI);
        north = (float)(Math.asin((north - 1f)/(north + 1f)) * 57.29577951308232d);
        float south = (float)Math.pow(Math.E, (0.5d - b / worldSize) * 4.0d * Math.PI);
        south = (float)(Math.asin((south - 1f)/(south + 1f)) * 57.29577951308232d);
        // GeoPoint takes microdegrees, so degrees are scaled by one million and truncated.
        GeoPoint[] bounds = new GeoPoint[] { new GeoPoint((int)(north * 1e6), (int)(west * 1e6)), 
            new GeoPoint((int)(south * 1e6), (int)(east * 1e6)) };        
        mapView.getProjection().toPixels(bounds[0], ptLeft);
        mapView.getProjection().toPixels(bounds[1], ptRight);
        
        // Each layer is a separate cached image and download, drawn in list order over the same
        // rectangle.
        String[] layers = source.buildLayerList().split(",");        
        for (int x = 0; x < layers.length; x++) {
            String layerName = layers[x];
            // E.g. zoom 12, tile 2048, 1361 and layer ns:flood give "12-2048-1361-ns-flood"; the
            // key doubles as the file name, with colons swapped for dashes.
            String bitmapKey = "" + zoom + "-" + tile.x + "-" + tile.y  + "-" + layerName.replace(":", "-");
            if (bitmapCache.containsKey(bitmapKey)) {
                Bitmap bitmap = bitmapCache.get(bitmapKey);
                Rect src = new Rect(0, 0, 0+bitmap.getWidth(), 0+bitmap.getHeight());
                // A tile from memory is drawn one pixel larger on each side, overlapping its
                // neighbours.
                Rect dst = new Rect(ptLeft.x-1, ptLeft.y-1, ptRight.x+1, ptRight.y+1);
                canvas.drawBitmap(bitmap, src, dst, paint);

            } else {
                File file = new File (dir, bitmapKey);
                // A non-empty file holds a finished or partial download, an empty file is a
                // placeholder, and no file means the tile is not yet requested.
                if(file.exists()){
                    if(file.length() > 0) {
                        Bitmap bitmap = null;
                        try{
                            bitmap = BitmapFactory.decodeFile(file.getPath());
                        } catch (Exception e){
                            System.err.println(e.getStackTrace());
                        }
                        if (bitmap == null){
                            Log.v("Invalid File", "File: " + file.getName());
                            // While any download is active the file may still be being written, so
                            // it is kept and decoding is tried again on a later draw.
                            if (executor.getActiveCount() == 0) {
                                //if no cache server calls in progress it must have been interrupted.
                                file.delete();
                            }
                        } else {
                            Rect src = new Rect(0, 0, 0+bitmap.getWidth(), 0+bitmap.getHeight());
                            Rect dst = new Rect(ptLeft.x, ptLeft.y, ptRight.x, ptRight.y);
                            canvas.drawBitmap(bitmap, src, dst, paint);
                            // Only a decoded bitmap is kept in memory, so later draws skip the
                            // file.
                            bitmapCache.put(bitmapKey, bitmap);
                        }
                    }else{
                        // An empty file, including a placeholder whose download is still running,
                        // is deleted; the next draw finds no file and queues the tile again.
                        file.delete();
                    }
                } else {
                    // mkdir makes one level at a time, so mapcache is made before the source
                    // directory.
                    File cache = new File(Environment.getExternalStorageDirectory(), "/mapcache/");
                    if (!cache.exists()) {
                        cache.mkdir();
                    }
                    File sourceCache = new File(cache, Math.abs(cacheName.hashCode()) + "");
                    if (!sourceCache.exists()) {
                        sourceCache.mkdir();
                    }
                    try {
                        // The empty file marks the tile as requested until a later draw handles
                        // it; a failure to create it is only printed and the download is queued
                        // anyway.
                        file.createNewFile();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                
                    TileDownloadTask task = new TileDownloadTask(this);
                    task.layers = layerName;
                    task.baseUrl = cacheName;
                    task.zoom = zoom;
                    task.tileX = tile.x;
                    task.tileY = tile.y;
                    task.file = file;
                    // All task fields are set before it is handed to the executor, which runs it
                    // on one of its threads.
                    executor.execute(task);
                }
            }
        }
    }
}
