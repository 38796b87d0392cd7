/*
 * Callback interface with one method; the test harness passes a lambda that counts down a latch.
 */
package unnamed;

/**
 * Told when a FeatureReportLoader has finished loading, on the loader's thread.
 */
public interface LoadListener {

	public void onReportLoaded();

}
