package unnamed;

/**
 * Tile position (column and row) at a zoom level.
 */
final class TileKey {
 
    /**
     * X axis location
     */
    public long x;
    
    /**
     * Y axis location
     */
    public long y;
    
    /**
     * Creates a tile key.
     *
     * @param x X axis position
     * @param y Y axis position
     */
    public TileKey(TileCacheOverlay overlay, long x, long y) {
        // The overlay argument is not stored. x is the column and y the row, with y growing
        // southward.
        this.x = x;
        this.y = y;
    }
}
