package unnamed;

/**
 * An overlay that keeps downloaded map tiles in a cache.
 */
public interface TileOverlay {

	/**
	 * Deletes the cached tiles.
	 */
	public void clearCache();

}
