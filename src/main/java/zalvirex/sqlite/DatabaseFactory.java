/*
 * Wraps Android's SQLiteOpenHelper as the game's Database. getNewDatabase builds an
 * AndroidDatabase, and openOrCreateDatabase opens the file, which first runs the listener's create
 * or upgrade query. The opened SQLiteDatabase is kept in a field that execSQL and rawQuery use, so
 * the database must be opened before either is called. Android SQLExceptions are rethrown as
 * SQLiteGdxException, and query results come back inside an AndroidCursor.
 */
package zalvirex.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;

/**
 * Makes databases on Android's SQLite, in the running application's database folder.
 */
public class DatabaseFactory {
	public static Database getNewDatabase(String name, int version, OnCreateListener onCreateListener, OnUpgradeListener onUpgradeListener) {
		return new AndroidDatabase(name, version, onCreateListener, onUpgradeListener);
	}

	static class AndroidDatabase extends SQLiteOpenHelper implements Database {
		private final OnCreateListener onCreateListener;
		private final OnUpgradeListener onUpgradeListener;
		private SQLiteDatabase database;

		AndroidDatabase(String name, int version, OnCreateListener onCreateListener, OnUpgradeListener onUpgradeListener) {
			// The context comes from the running libGDX app, so Gdx.app must be an
			// AndroidApplication or this cast throws; the null factory gives Android's default
			// cursors.
			super(((AndroidApplication) Gdx.app).getApplicationContext(), name, null, version);
			this.onCreateListener = onCreateListener;
			this.onUpgradeListener = onUpgradeListener;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls this from getWritableDatabase only when the file does not
			// exist yet.
			execIfAny(db, onCreateListener.getOnCreateQuery());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Called when the stored version is below version; the listener gets only oldVersion,
			// so its one query must bring that version all the way up.
			execIfAny(db, onUpgradeListener.getOnUpdateQuery(oldVersion));
		}

		private static void execIfAny(SQLiteDatabase db, String query) {
			if (query != null && !query.isEmpty())
				db.execSQL(query);
		}

		/**
		 * Android keeps the file in the application's database folder under its name, so path is not used.
		 */
		@Override
		public void setupDatabase(String path) {
		}

		@Override
		public void openOrCreateDatabase() throws SQLiteGdxException {
			try {
				// Opens or creates the file and runs onCreate or onUpgrade first; until this
				// succeeds, database stays null.
				database = getWritableDatabase();
			} catch (SQLException e) {
				throw new SQLiteGdxException(e);
			}
		}

		@Override
		public void closeDatabase() {
			// After this, openOrCreateDatabase must run again before any further query.
			close();
			database = null;
		}

		@Override
		public void execSQL(String sql) throws SQLiteGdxException {
			try {
				database.execSQL(sql);
			} catch (SQLException e) {
				throw new SQLiteGdxException(e);
			}
		}

		@Override
		public DatabaseCursor rawQuery(String sql) throws SQLiteGdxException {
			try {
				// Passing null selection arguments means the SQL runs exactly as given, with
				// nothing bound.
				return new AndroidCursor(database.rawQuery(sql, null));
			} catch (SQLException e) {
				throw new SQLiteGdxException(e);
			}
		}
	}

	static class AndroidCursor implements DatabaseCursor {
		private final Cursor cursor;

		AndroidCursor(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public boolean next() {
			// The wrapped cursor starts before the first row, so the first call moves to row one;
			// it returns false once the rows are used up.
			return cursor.moveToNext();
		}

		@Override
		public String getString(int columnIndex) {
			// reported as a JDBC driver does, the message callers check for
			if (columnIndex < 0 || columnIndex >= cursor.getColumnCount())
				throw new SQLiteGdxRuntimeException(new java.sql.SQLException("Invalid column index"));
			return cursor.getString(columnIndex);
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public void close() {
			cursor.close();
		}
	}
}
