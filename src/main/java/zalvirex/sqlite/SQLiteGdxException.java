package zalvirex.sqlite;

/**
 * A failed database operation; the SQL error is its cause.
 */
public class SQLiteGdxException extends Exception {
	public SQLiteGdxException(Throwable cause) {
		// The message is the cause's toString, and the cause is kept.
		super(cause);
	}
}
