/*
 * An enum with one constant, LICENSED.
 */
package unnamed;

public enum LicenseType {
	LICENSED
}
