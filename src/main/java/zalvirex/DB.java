/*
 * Wraps one SQLite database opened through DatabaseFactory and turns SQL text into strings, longs
 * and row arrays. create must run first, because every other method uses the database field it
 * sets, and dispose clears that field again. Reads go through rawQuery, which, when given a
 * positive column count, first prints the result rows through debugQuery and then runs the real
 * query. Most failures are printed and turned into 0, null or no action, not thrown. Methods
 * ending in AndClose close the cursor they read, while getCursor variants hand an open cursor to
 * the caller, who must close it.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

import zalvirex.sqlite.Database;
import zalvirex.sqlite.DatabaseCursor;
import zalvirex.sqlite.DatabaseFactory;
import zalvirex.sqlite.OnCreateListener;
import zalvirex.sqlite.OnUpgradeListener;
import zalvirex.sqlite.SQLiteGdxException;
import zalvirex.sqlite.SQLiteGdxRuntimeException;

public class DB {
	public static final String DATABASE_NAME = "history_database.db";
	private static final int DATABASE_VERSION = 1;
	// Database creation sql statement
	private static final String DATABASE_CREATE = "";

	/**
	 * Null until create runs and again after dispose; each query method dereferences it directly.
	 */
	Database database;

	/**
	 * The path is handed to setupDatabase before openOrCreateDatabase; a failure to open is
	 * rethrown as an Error, so create never returns with an unopened database after that call.
	 */
	public void create(String path) {
		D.w(DATABASE_CREATE);
		Gdx.app.log("DatabaseTest", "creation started");
		database = DatabaseFactory.getNewDatabase(DATABASE_NAME, DATABASE_VERSION, new OnCreateListener() {
			@Override
			public String getOnCreateQuery() {
				D.w(DATABASE_CREATE);
				return DATABASE_CREATE;
			}
		}, new OnUpgradeListener() {
			@Override
			public String getOnUpdateQuery(int oldVersion) {
				return null;
			}

		});
		database.setupDatabase(path);
		try {
			database.openOrCreateDatabase();
		} catch (SQLiteGdxException e) {
			e.printStackTrace();
			throw new Error(e);
		}

		Gdx.app.log("DatabaseTest", "created successfully");
		D.w("end");

	}

	/**
	 * Keys and values are pasted into the statement verbatim, so string values must already be SQL
	 * literals, e.g. insert("t", "a,b", "1," + qStr("x")) gives INSERT INTO t (a,b) VALUES
	 * (1,"x"); returns the new row id, or 0 when execSQL throws.
	 */
	public long insert(String tableName, String keys, String values) {
		String query = "INSERT INTO " + tableName + " (" + keys + ") VALUES (" + values + ")";
		try {
			database.execSQL(query);
		} catch (SQLiteGdxException e) {
			e.printStackTrace();
			return 0;
		}
		return getLastInsertRowId();
	}

	/**
	 * A failure is only printed, so the caller cannot tell whether any row changed.
	 */
	public void update(String tableName, String values, String whereClause) {
		String query = "UPDATE " + tableName + " SET " + values + " WHERE " + whereClause;
		try {
			database.execSQL(query);
		} catch (SQLiteGdxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * tableName is an Object and enters the statement through string concatenation, i.e. its
	 * toString value.
	 */
	public void delete(Object tableName, String whereClause) {
		String query = "DELETE FROM " + tableName + " WHERE " + whereClause;
		try {
			database.execSQL(query);
		} catch (SQLiteGdxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Catches Throwable, so runtime errors from the driver are printed along with the query
	 * instead of propagating.
	 */
	public void exec(String query) {
		try {
			database.execSQL(query);
		} catch (Throwable e) {
			D.w("ERROR on query: " + query);
			e.printStackTrace();
		}

	}

	/**
	 * Debug output is on by default here, so the query is also printed with its first column per
	 * row.
	 */
	public String getValue(String query) {
		boolean debugQuery = true;
		return getValue(query, debugQuery);
	}

	/**
	 * Returns column 0 of the first row as text; null when there are no rows or anything fails.
	 */
	public String getValue(String query, boolean debugQuery) {
		DatabaseCursor cursor = null;
		try {
			cursor = rawQuery(query, debugQuery ? 1 : 0);
			return getValueAndClose(cursor);
		} catch (Throwable e) {
			D.w("ERROR query=" + query);
			e.printStackTrace();
			return null;
		}
	}

	public long getId(String query) {
		return getId(query, false);
	}

	/**
	 * A null cursor from a failed query gives 0.
	 */
	public long getId(String query, boolean debugQuery) {
		DatabaseCursor cursor = getCursor(query, debugQuery ? 1 : 0);
		if (cursor == null)
			return 0;
		else {
			long id = getId(cursor);
			cursor.close();
			return id;
		}
	}

	/**
	 * getValueAndClose consumes the cursor; a value that is not a whole number makes
	 * Long.parseLong throw NumberFormatException, which is not caught here.
	 */
	public long getId(DatabaseCursor cursor) {
		String value = getValueAndClose(cursor);
		if (value == null)
			return 0;
		else
			return Long.parseLong(value);
	}

	/**
	 * Only the first row is read and the cursor is closed in every non-null case.
	 */
	public String getValueAndClose(DatabaseCursor cursor) {
		if (cursor == null)
			return null;
		String value = null;
		if (cursor.next())
			value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/**
	 * Returns null both when the query fails and when it yields no rows; the debug column count
	 * equals the requested one.
	 */
	public String[] getRowAndClose(String query, int columnsCount, boolean debugQuery) {
		String[] row = null;
		try {
			DatabaseCursor cursor = rawQuery(query, debugQuery ? columnsCount : 0);
			if (!cursor.next()) {
				cursor.close();
				return null;
			} else {
				row = getRow(cursor, columnsCount);
				cursor.close();
			}
		} catch (SQLiteGdxException e) {
			D.w("ERROR query=" + query);
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Reads the row the cursor currently points at, so next() must already have returned true.
	 */
	public String[] getRow(DatabaseCursor cursor, int columnsCount) {
		String[] row = new String[columnsCount];
		for (int i = 0; i < columnsCount; i++) {
			row[i] = cursor.getString(i);
		}
		return row;
	}

	/**
	 * Distinguishes failure (null) from an empty result (an empty list).
	 */
	public ArrayList<String[]> getRowsAndClose(String query, int columnsCount, boolean debugQuery) {
		try {
			DatabaseCursor databaseCursor = rawQuery(query, debugQuery ? columnsCount : 0);
			return getRowsAndClose(databaseCursor, columnsCount);
		} catch (SQLiteGdxException e) {
			D.w("ERROR query=" + query);
			e.printStackTrace();

			return null;
		}
	}

	public ArrayList<String[]> getRowsAndClose(DatabaseCursor databaseCursor, int columnsCount) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		while (databaseCursor.next()) {
			rows.add(getRow(databaseCursor, columnsCount));
		}
		databaseCursor.close();
		return rows;
	}

	protected DatabaseCursor getCursor(String query) {
		return getCursor(query, 0);
	}
	
	public DatabaseCursor getTablesCursor() {
		return getCursor("SELECT name FROM sqlite_master WHERE type='table'", 1);
	}

	/**
	 * columnsCount only controls how many columns debugQuery prints; the returned cursor holds all
	 * the query's columns.
	 */
	public DatabaseCursor getCursor(String query, int columnsCount) {
		try {
			return rawQuery(query, columnsCount);
		} catch (SQLiteGdxException e) {
			D.w("ERROR query=" + query);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * When columnsCount is above 0 the statement is executed twice, once by debugQuery to print it
	 * and once to produce the returned cursor.
	 */
	public DatabaseCursor rawQuery(String query, int columnsCount) throws SQLiteGdxException {
		if (columnsCount > 0)
			debugQuery(query, columnsCount);
		return database.rawQuery(query);
	}

	/**
	 * Prints each row as "n: v1, v2, " between dashed lines, using its own cursor, which it closes
	 * at the end.
	 */
	public void debugQuery(String query, int columnsCount) throws SQLiteGdxException {
		D.w("-----------------------------------------------------------------------------------");
		D.wc(query);
		DatabaseCursor databaseCursor = database.rawQuery(query);
		int i = 0;
		while (databaseCursor.next()) {
			i++;
			String s = "";
			for (int j = 0; j < columnsCount; j++) {
				try {
					s += databaseCursor.getString(j) + ", ";
				} catch (SQLiteGdxRuntimeException e) {
					// the requested column count was too high: shrink it for the following rows
					if (e.getMessage().equals("java.sql.SQLException: Invalid column index")) {
						D.w("columnsCount=" + j);
						// E.g. columnsCount 5 on a three-column result: the first row fails at j =
						// 3, so three values are printed for it and every later row.
						columnsCount = j;
						break;
					} else
						throw e;
				}
			}
			D.w(i + ": " + s);
		}
		D.w("-----------------------------------------------------------------------------------");
		databaseCursor.close();
	}

	/**
	 * Close errors are printed only, and the field is cleared anyway; a later query method would
	 * then fail with a NullPointerException.
	 */
	public void dispose() {
		try {
			database.closeDatabase();
		} catch (SQLiteGdxException e) {
			e.printStackTrace();
		}
		database = null;
	}

	/**
	 * If the lookup fails, getValue returns null and Long.parseLong(null) throws
	 * NumberFormatException.
	 */
	public long getLastInsertRowId() {
		return Long.parseLong(getValue("SELECT last_insert_rowid()", false));
	}

	/**
	 * Assumes the table's key column is named id.
	 */
	public DatabaseCursor getCursor(String tableName, long id) {
		if (tableName == null)
			throw new Error("invalid tableName=" + tableName);
		return getCursor(tableName, "id", String.valueOf(id));
	}

	/**
	 * option is pasted unquoted, so text values must come wrapped, e.g. via qStr.
	 */
	public DatabaseCursor getCursor(Object tableName, String column, String option) {
		if (tableName == null)
			throw new Error("invalid tableName=" + tableName);
		return getCursor("SELECT * FROM " + tableName + " WHERE " + column + "=" + option);
	}

	public DatabaseCursor getCursor(Object tableName, CV cv) {
		return getCursor(tableName, cv, 0);
	}
	
	/**
	 * The condition is whatever cv.getColumnWithValuesEnum returns for the separator " and ".
	 */
	public DatabaseCursor getCursor(Object tableName, CV cv, int columnsCount) {
		return getCursor("SELECT * FROM " + tableName + " WHERE " + cv.getColumnWithValuesEnum(" and "), columnsCount);
	}

	public long insert(Object tableName, CV cv) {
		return insert(String.valueOf(tableName), cv);
	}

	public long insert(String tableName, CV cv) {
		return insert(tableName, cv.getCoulumnNamesEnum(), cv.getValuesEnum());
	}

	public void update(Object tableName, long id, CV cv) {
		update(String.valueOf(tableName), String.valueOf(id), cv);
	}

	public void update(String tableName, String id, CV cv) {
		update(tableName, "id", id, cv);
	}

	public void update(Object tableName, Object column, Object id, CV cv) {
		update(String.valueOf(tableName), String.valueOf(column), String.valueOf(id), cv);
	}

	/**
	 * E.g. update("t", "id", "7", cv) runs UPDATE t SET <cv's column list> WHERE id=7.
	 */
	public void update(String tableName, String column, String id, CV cv) {
		update(tableName, cv.getColumnWithValuesEnum(), column + "=" + id);
	}

	public ArrayList<String[]> getRowsAndUpdateOrInsertIfNotExists(String tableName, CV whereCV, CV newValuesCV, int columnsCount) {
		DatabaseCursor cursor = getCursorAndUpdateOrInsertIfNotExists(tableName, whereCV, newValuesCV, columnsCount);
		ArrayList<String[]> rows = getRowsAndClose(cursor, columnsCount);
		cursor.close();
		return rows;
	}

	public DatabaseCursor getCursorAndInsertIfNotExists(String tableName, CV whereCV, int columnsCount) {
		return getCursorAndUpdateOrInsertIfNotExists(tableName, whereCV, null, columnsCount);
	}

	/**
	 * Selects rows matching whereCV; with none, it inserts whereCV plus newValuesCV and reopens
	 * the new row by its id; with rows and non-empty new values, it updates the first row and
	 * reselects by whereCV; otherwise the original unread cursor is returned. The caller owns the
	 * returned cursor.
	 */
	public DatabaseCursor getCursorAndUpdateOrInsertIfNotExists(String tableName, CV whereCV, CV newValuesCV, int columnsCount) {
		DatabaseCursor databaseCursor = getCursor(tableName, whereCV, columnsCount);
		DatabaseCursor newCursor = null;
		int count = databaseCursor.getCount();
		if (count == 0) {
			long id = insert(tableName, new CV(whereCV).p(newValuesCV));
			databaseCursor.close();
			newCursor = getCursor(tableName, id);
		} else {
			if (!CV.isEmpty(newValuesCV)) {
				// Takes column 0 of the first matching row as its id, which holds when the table's
				// first column is id; this also closes databaseCursor, so a fresh cursor is needed
				// afterwards.
				String idString = getValueAndClose(databaseCursor);
				update(tableName, idString, newValuesCV);
				
				newCursor = getCursor(tableName, whereCV, columnsCount);
			} else
				newCursor = databaseCursor;
		}
		return newCursor;
	}

	/**
	 * Spaces are removed before parsing, e.g. " 1 2" gives 12; null or any unparseable text gives
	 * 0.
	 */
	public static int getInt(String option) {
		try {
			return Integer.parseInt(option.replace(" ", ""));
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Unlike getNullableLong, unparseable text becomes 0 here, not null.
	 */
	public static Integer getNullableInteger(String option) {
		return option == null ? null : getInt(option);
	}

	public static Long getNullableLong(String option) {
		Long result = null;
		if (option != null)
			try {
				result = Long.parseLong(option);
			} catch (Throwable e) {
				D.wc("WARNING: invalid long: " + option);
			}
		return result;
	}

	/**
	 * Null gives 0, but non-numeric text throws NumberFormatException.
	 */
	public static long getLong(String option) {
		return option == null ? 0 : Long.parseLong(option);
	}

	public static float getFloat(String option) {
		return option == null ? 0 : Float.parseFloat(option);
	}

	/**
	 * Wraps the value in double quotes, e.g. 5 becomes "5"; null becomes the bare SQL keyword
	 * null.
	 */
	public static String qStr(Object s) {
		return (s == null ? "null" : ("\"" + s + "\""));
	}

	/**
	 * Uses IS NULL for null because an SQL comparison with = null is never true; e.g. ("name",
	 * "a") gives name="a".
	 */
	public static String qEqualsStr(String key, String s) {
		return (s == null ? (key + " IS NULL") : (key + "=" + qStr(s)));
	}

	public boolean hasRows(Object tableName, CV cv) {
		return hasRows(getCursor(tableName, cv));
	}

	/**
	 * Closes the cursor it is given.
	 */
	public boolean hasRows(DatabaseCursor cursor) {
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}
}
