package zalvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import zalvirex.sqlite.DatabaseCursor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowGLES20ForGdx.class})
public class DBTest {
	DB db = new DB();

	/** The running game, as DB runs inside it. */
	static void startHost() {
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
		assertEquals(2, db.insert("score", new CV().p("name", "bob").p("points", 4)));
		db.update("score", ann, new CV().p("points", 5));
		db.dispose();

		db.create(null);
		assertTrue(db.hasRows("score", new CV().p("name", "bob")));
		ArrayList<String[]> rows = db.getRowsAndClose("SELECT * FROM score ORDER BY id", 3, false);
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] {"1", "ann", "5"}, rows.get(0));
		db.dispose();
	}

	@Test
	public void insertsIfNotExistsElseUpdates() {
		CV carl = new CV().p("name", "carl");
		assertArrayEquals(new String[] {"1", "carl", "1"}, db.getRowsAndUpdateOrInsertIfNotExists("score", carl, new CV().p("points", 1), 3).get(0));
		assertArrayEquals(new String[] {"1", "carl", "7"}, db.getRowsAndUpdateOrInsertIfNotExists("score", carl, new CV().p("points", 7), 3).get(0));
		DatabaseCursor cursor = db.getCursorAndInsertIfNotExists("score", carl, 0);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void debugQueryShrinksColumnCountAndFailedQueryGivesNull() throws Exception {
		db.insert("score", new CV().p("name", "dan"));
		db.debugQuery("SELECT id, name FROM score", 5);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("columnsCount=2")));
		assertNull(db.getCursor("SELECT * FROM missing", 0));
	}
}
