package zalvirex.sqlite;

/**
 * The rows of a query, read one at a time. getString throws {@link SQLiteGdxRuntimeException} for a
 * column the query does not have.
 */
public interface DatabaseCursor {
	/**
	 * Must be called before the first read; returns false once no row is left.
	 */
	boolean next();

	String getString(int columnIndex);

	int getCount();

	void close();
}
