/*
 * Lets something holding map items, such as GageOverlay, be asked to drop one.
 */
package unnamed;

public interface ItemRemover {

	public void removeItem(MapItem item);
	
}
