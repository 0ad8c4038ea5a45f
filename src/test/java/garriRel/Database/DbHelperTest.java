/*
 * Checks the SQL that DbHelper generates from table enums, comparing the exact CREATE TABLE and
 * trigger text and then running it on an in-memory database. The Files table shows column
 * definitions plus a timestamp trigger that fills FIL_TMS on insert. The local Pairs enum shows an
 * _EXTRA constant becoming a table-level constraint, and no trigger being made when there is no
 * timestamp column.
 */
package garriRel.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbHelperTest {

	private final DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication(), null, null, 1);
	/**
	 * create(null) opens an in-memory database, new for each test instance.
	 */
	private final SQLiteDatabase db = SQLiteDatabase.create(null);

	/** A table with a constraint row and no timestamp column. */
	enum Pairs implements DatabaseCenter.DbHelperCreator {
		/**
		 * The _EXTRA constant's init is appended as a bare clause rather than as a column.
		 */
		PAI_Left("TEXT"), PAI_Right("TEXT"), _EXTRA("UNIQUE(PAI_Left, PAI_Right)");

		private final String init;

		Pairs(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}

	@Test
	public void filesTableAndItsTimestampTrigger() {
		String table = helper.createFromEnum(DatabaseCenter.Files.class);
		assertEquals("CREATE TABLE Files ( FIL_ID INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL,FIL_RemoteUrl CHAR(254) UNIQUE,"
				+ "FIL_LocalPath CHAR(254) UNIQUE,FIL_MIME VARCHAR(50),FIL_TMS DATETIME)", table);
		String trigger = helper.createTrigger(DatabaseCenter.Files.class);
		// The trigger sets FIL_TMS right after each insert, matching the row by the new FIL_ID.
		assertEquals("CREATE TRIGGER TMS_Files AFTER INSERT ON Files BEGIN UPDATE Files SET FIL_TMS = datetime('now') WHERE FIL_ID = new.FIL_ID; END;", trigger);

		db.execSQL(table);
		db.execSQL(trigger);
		// FIL_TMS is not given in the insert, so a non-null value afterwards proves the trigger
		// ran.
		db.execSQL("INSERT INTO Files (FIL_RemoteUrl, FIL_MIME) VALUES (?, ?)", new Object[] { "http://h/e.json", "JSON" });
		Cursor c = db.rawQuery("SELECT FIL_TMS FROM Files WHERE FIL_RemoteUrl = ?", new String[] { "http://h/e.json" });
		c.moveToFirst();
		assertNotNull(c.getString(0));
		c.close();
	}

	@Test
	public void extraRowAddsAConstraintAndNoTimestampMeansNoTrigger() {
		String table = helper.createFromEnum(Pairs.class);
		assertEquals("CREATE TABLE Pairs ( PAI_Left TEXT,PAI_Right TEXT,UNIQUE(PAI_Left, PAI_Right))", table);
		// With no TMS column the trigger text is the empty string.
		assertEquals("", helper.createTrigger(Pairs.class));

		db.execSQL(table);
		Object[] row = { "a", "b" };
		db.execSQL("INSERT INTO Pairs VALUES (?, ?)", row);
		// Inserting the same pair a second time breaks the UNIQUE constraint.
		assertThrows(SQLException.class, () -> db.execSQL("INSERT INTO Pairs VALUES (?, ?)", row));
	}
}
