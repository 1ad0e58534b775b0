package zalvirex.sqlite;

/**
 * Gives the query run when the database file has an older version; null or empty runs nothing.
 */
public interface OnUpgradeListener {
	/**
	 * oldVersion is the file's version, for example 1 when it is opened as version 2.
	 */
	String getOnUpdateQuery(int oldVersion);
}
