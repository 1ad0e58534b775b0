/*
 * Tests the game's DB over Robolectric's Android SQLite inside a running game. Before each test
 * the game is started and a score table is created. The anonymous DB subclass records every cursor
 * its queries open, and closed() reads AndroidCursor's private field to check that the reading
 * helpers closed each one.
 */
package zalvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import zalvirex.sqlite.DatabaseCursor;
import zalvirex.sqlite.SQLiteGdxException;

/**
 * Robolectric supplies Android and SQLite, and the listed shadows replace the graphics classes the
 * game touches when it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class})
public class DBTest {
	final List<DatabaseCursor> cursors = new ArrayList<>();
	/** The game's DB, noting each cursor its queries open. */
	DB db = new DB() {
		@Override
		public DatabaseCursor rawQuery(String query, int columnsCount) throws SQLiteGdxException {
			DatabaseCursor cursor = super.rawQuery(query, columnsCount);
			cursors.add(cursor);
			return cursor;
		}
	};

	/** The running game, as DB runs inside it. */
	static void startHost() {
		// Launches AndroidLauncher, which sets up Gdx.app before DB is used.
		new GameHarness();
	}

	@Before
	public void createDatabase() {
		startHost();
		db.create(null);
		db.exec("CREATE TABLE score (id INTEGER PRIMARY KEY, name TEXT, points INTEGER)");
	}

	@Test
	public void storesUpdatesAndReadsRowsAcrossReopen() {
		long ann = db.insert("score", new CV().p("name", "ann").p("points", 3));
		// The second row gets id 2, so insert returns the new row's INTEGER PRIMARY KEY.
		assertEquals(2, db.insert("score", new CV().p("name", "bob").p("points", 4)));
		db.update("score", ann, new CV().p("points", 5));
		// Disposing and creating again shows that the rows reached the file and were not only held
		// in memory.
		db.dispose();

		db.create(null);
		assertTrue(db.hasRows("score", new CV().p("name", "bob")));
		// Values come back as strings, so ann's id 1 and updated points 5 read as "1" and "5".
		ArrayList<String[]> rows = db.getRowsAndClose("SELECT * FROM score ORDER BY id", 3, false);
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] {"1", "ann", "5"}, rows.get(0));
		db.dispose();
	}

	@Test
	public void insertsIfNotExistsElseUpdates() {
		CV carl = new CV().p("name", "carl");
		// The first call inserts carl with points 1 as id 1; the second finds carl and changes his
		// points to 7 without adding a row.
		assertArrayEquals(new String[] {"1", "carl", "1"}, db.getRowsAndUpdateOrInsertIfNotExists("score", carl, new CV().p("points", 1), 3).get(0));
		assertArrayEquals(new String[] {"1", "carl", "7"}, db.getRowsAndUpdateOrInsertIfNotExists("score", carl, new CV().p("points", 7), 3).get(0));
		DatabaseCursor cursor = db.getCursorAndInsertIfNotExists("score", carl, 0);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void debugQueryShrinksColumnCountAndFailedQueryGivesNull() throws Exception {
		db.insert("score", new CV().p("name", "dan"));
		// Asks for 5 columns from a 2-column query; the log shows the count cut to 2.
		db.debugQuery("SELECT id, name FROM score", 5);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("columnsCount=2")));
		// A query on a missing table gives null rather than throwing.
		assertNull(db.getCursor("SELECT * FROM missing", 0));
	}

	@Test
	public void failedInsertGivesNoIdNullConditionsMatchAndEmptyReadsCloseTheirCursors() {
		long ann = db.insert("score", new CV().p("name", "ann"));
		// Reusing ann's id breaks the primary key, so the insert returns 0.
		assertEquals(0, db.insert("score", new CV().p("id", ann).p("name", "eve")));
		// ann's row has NULL points and is still found, so a null value must match a NULL column.
		String where = " WHERE " + DB.qEqualsStr("points", null) + " and " + DB.qEqualsStr("name", "ann");
		assertArrayEquals(new String[] {"ann"}, db.getRowAndClose("SELECT name FROM score" + where, 1, false));
		assertNull(db.getValue("SELECT name FROM score WHERE id=9"));
		assertNull(db.getRowAndClose("SELECT name FROM score WHERE id=9", 1, false));
		// This includes the cursors of the empty reads for id 9.
		for (DatabaseCursor cursor : cursors)
			assertTrue(closed(cursor));
	}

	@Test
	public void anObjectComesBackFromItsStringForm() {
		assertEquals("ann", Helper.getObject(Helper.getBytesString("ann")));
	}

	static boolean closed(DatabaseCursor cursor) {
		try {
			// Works only for a cursor class with a field named cursor, such as AndroidCursor; any
			// other class fails the test.
			Field f = cursor.getClass().getDeclaredField("cursor");
			f.setAccessible(true);
			return ((Cursor) f.get(cursor)).isClosed();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
