/*
 * Content provider for the app's database; the inherited base gets its open helper from getHelper,
 * which builds a new Db on each call.
 */
package at.hale.fiscalslovenia.db;

import android.database.sqlite.SQLiteOpenHelper;

public class DbContentProvider extends com.netzarchitekten.tools.db.DbContentProvider {

	public static final String URI = "content://at.hale.fiscalslovenia.db.contentprovider/";
	private static final String AUTHORITY = "at.hale.fiscalslovenia.db.contentprovider";
	
	@Override
	protected SQLiteOpenHelper getHelper() {
		return new Db(getContext());
	}
	
	
}
