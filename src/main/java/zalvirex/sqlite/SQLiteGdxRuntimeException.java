package zalvirex.sqlite;

/**
 * A failed cursor read; the SQL error is its cause, so the message is the cause's, e.g.
 * "java.sql.SQLException: Invalid column index".
 */
public class SQLiteGdxRuntimeException extends RuntimeException {
	public SQLiteGdxRuntimeException(Throwable cause) {
		// Thrown unchecked, so cursor reads need no throws clause.
		super(cause);
	}
}
