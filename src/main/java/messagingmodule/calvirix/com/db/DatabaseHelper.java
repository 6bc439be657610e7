/*
 * Opens the local SQLite database messagesStore at schema version 1 through SQLiteOpenHelper, and
 * creates the messages table from DatabaseHandler.getCreateStr() the first time the database file
 * is made.
 */
package messagingmodule.calvirix.com.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// database helper to sqlite api's
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "messagesStore";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// create the messages table
		String CREATE_CONTACTS_TABLE = DatabaseHandler.getCreateStr();
		db.execSQL(CREATE_CONTACTS_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
