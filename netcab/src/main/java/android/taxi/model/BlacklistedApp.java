/*
 * Plain holder for one blacklisted app: its id and identifier string.
 */
package android.taxi.model;

public class BlacklistedApp {
	public int idBlacklistedApp;
	public String blacklistedAppIdentifier;
}
