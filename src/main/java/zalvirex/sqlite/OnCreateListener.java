package zalvirex.sqlite;

/**
 * Gives the query run when the database file is first created; null or empty runs nothing.
 */
public interface OnCreateListener {
	/**
	 * Called only for a new file.
	 */
	String getOnCreateQuery();
}
