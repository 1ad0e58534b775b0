package zalvirex.sqlite;

/**
 * A SQLite database, made by {@link DatabaseFactory}: set it up, open it, run queries, close it.
 */
public interface Database {
	/**
	 * Call this before openOrCreateDatabase.
	 */
	void setupDatabase(String path);

	void openOrCreateDatabase() throws SQLiteGdxException;

	void closeDatabase() throws SQLiteGdxException;

	void execSQL(String sql) throws SQLiteGdxException;

	/**
	 * The caller must close the returned cursor.
	 */
	DatabaseCursor rawQuery(String sql) throws SQLiteGdxException;
}
