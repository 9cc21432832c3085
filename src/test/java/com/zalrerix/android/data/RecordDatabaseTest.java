/*
 * Robolectric tests of `RecordDatabase`. One test builds a version-1 SQLite file by hand with raw
 * SQL, then opens it through `RecordDatabase` and checks that the kv value, the run and the battle
 * rows survive the upgrade to version 5. The other test checks that a saved session can be read
 * back from a fresh instance, and that the token text does not appear in the stored "credentials"
 * value.
 */
package com.zalrerix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.zalrerix.android.stubs.DeviceKeystore;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void host() {
		// The device keystore stub is installed before each test, ahead of any database being
		// opened.
		DeviceKeystore.install();
	}

	@Test
	public void upgradesAVersionOneFileKeepingItsRows() throws Exception {
		File file = new File(context.getNoBackupFilesDir(), "old.sqlite");
		try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			old.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
			old.execSQL("CREATE TABLE sessions(stamp TEXT PRIMARY KEY,owner TEXT NOT NULL)");
			old.execSQL("CREATE TABLE run_facts(id TEXT PRIMARY KEY,started TEXT NOT NULL,mode TEXT,ended TEXT)");
			old.execSQL("CREATE TABLE battles(owner TEXT NOT NULL,id TEXT NOT NULL,run_id TEXT NOT NULL,"
				+ "recorded TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))");
			old.execSQL("CREATE TABLE receipts(owner TEXT NOT NULL,kind TEXT NOT NULL,"
				+ "id TEXT NOT NULL,fingerprint TEXT NOT NULL,PRIMARY KEY(owner,kind,id))");
			old.execSQL("INSERT INTO kv VALUES('syncStatus','ok')");
			// The run row has no `facts`, `hero`, `owner` or `season_rank` columns, because the
			// version-1 `run_facts` table does not have them.
			old.execSQL("INSERT INTO run_facts(id,started,mode) VALUES('r1','2026-01-01','Ranked')");
			// Two battle rows are stored for run r1, but after the upgrade exactly one record is
			// expected for it.
			old.execSQL("INSERT INTO battles VALUES('a','b1','r1','1','{\"opponentHero\":\"Vanessa\"}')");
			old.execSQL("INSERT INTO battles VALUES('a','b2','r1','2','{\"opponentHero\":\"Common\"}')");
			old.execSQL("INSERT INTO receipts VALUES('a','battle','b2','f')");
			old.setVersion(1);
		}
		// The name "old" matches the file created above, so this opens and upgrades that existing
		// file rather than creating a new database.
		RecordDatabase db = new RecordDatabase(context, "old", "test.upgrade");
		assertEquals("ok", db.get("syncStatus", ""));
		assertEquals("[r1]", db.runIds("a").toString());
		assertEquals(1, db.records("a", "r1").size());
		// The query names columns the version-1 table lacks, so it only succeeds if the upgrade
		// added them, while the old `mode` value must be kept.
		try (Cursor cursor = db.getReadableDatabase().rawQuery(
			"SELECT mode,facts,hero,owner,season_rank FROM run_facts WHERE id='r1'", null)) {
			cursor.moveToFirst();
			assertEquals("Ranked", cursor.getString(0));
		}
		assertEquals(5, db.getReadableDatabase().getVersion());
	}

	@Test
	public void sessionSurvivesASaveAndARead() throws Exception {
		// The session is written through one instance and read through a second, newly built one.
		new RecordDatabase(context).session(new JSONObject().put("token", "secret").put("owner", "u1"));
		RecordDatabase db = new RecordDatabase(context);
		// The raw kv value must not contain the token in plain form, yet `session()` must still
		// return it.
		assertFalse(db.get("credentials", "").contains("secret"));
		assertEquals("secret", db.session().getString("token"));
		assertEquals("u1", db.session().getString("owner"));
	}
}
