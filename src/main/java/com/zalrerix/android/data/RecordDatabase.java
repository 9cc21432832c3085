/*
 * Keeps the app's local records in a SQLite file in the no-backup directory: a key-value table,
 * session-to-owner mappings, run facts, battle payloads as JSON text, and upload receipts with
 * fingerprints. The login session lives in the key-value table under "credentials", encrypted by
 * CredentialCipher, so it is read and written only through the two session methods. Queries are
 * scoped by owner. transaction makes several writes commit or roll back together. onUpgrade
 * carries older files forward one version at a time, up to 5.
 */
package com.zalrerix.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrerix.android.Diag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class RecordDatabase extends SQLiteOpenHelper {
	private final CredentialCipher cipher;
	/**
	 * The same no-backup directory that holds the database file.
	 */
	public final File directory;

	public RecordDatabase(Context context) {
		this(context, "records", "com.zalrerix.android.credentials");
	}

	public RecordDatabase(Context context, String name, String keyAlias) {
		super(context, new File(context.getNoBackupFilesDir(), name + ".sqlite").getAbsolutePath(),
			null, 5);
		directory = context.getNoBackupFilesDir();
		cipher = new CredentialCipher(keyAlias);
		setWriteAheadLoggingEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
		database.execSQL("CREATE TABLE sessions(stamp TEXT PRIMARY KEY,owner TEXT NOT NULL)");
		database.execSQL("CREATE TABLE run_facts(id TEXT PRIMARY KEY,started TEXT NOT NULL,"
			+ "mode TEXT,ended TEXT,facts TEXT,hero TEXT,owner TEXT,season_rank TEXT)");
		database.execSQL("CREATE TABLE battles(owner TEXT NOT NULL,id TEXT NOT NULL,run_id TEXT NOT NULL,"
			+ "recorded TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(owner,id))");
		// Serves the owner plus run_id lookups, ordered by recorded, in records and runIds.
		database.execSQL("CREATE INDEX battle_owner_run ON battles(owner,run_id,recorded)");
		database.execSQL("CREATE TABLE receipts(owner TEXT NOT NULL,kind TEXT NOT NULL,"
			+ "id TEXT NOT NULL,fingerprint TEXT NOT NULL,PRIMARY KEY(owner,kind,id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step sets oldVersion so that the next block also runs; a version-1 file passes
		// through every step in order.
		if (oldVersion == 1 && newVersion >= 2) {
			db.execSQL("ALTER TABLE run_facts ADD COLUMN facts TEXT");
			oldVersion = 2;
		}
		if (oldVersion == 2 && newVersion >= 3) {
			// Drops non-player battles only where the server has a receipt for them under the
			// battle's owner, so nothing unconfirmed is lost.
			int removed = db.delete("battles",
				"payload LIKE ? AND EXISTS(SELECT 1 FROM receipts r WHERE r.owner=battles.owner AND r.kind='battle' AND r.id=battles.id)",
				new String[]{ "%\"opponentHero\":\"Common\"%" });
			Diag.i("db", "dropped " + removed + " uploaded non-player battles");
			oldVersion = 3;
		}
		if (oldVersion == 3 && newVersion >= 4) {
			db.execSQL("ALTER TABLE run_facts ADD COLUMN hero TEXT");
			db.execSQL("ALTER TABLE run_facts ADD COLUMN owner TEXT");
			oldVersion = 4;
		}
		// Only a 4-to-5 step is left at this point. Any other pair, such as a target below 5,
		// throws instead of leaving a partial schema.
		if (oldVersion != 4 || newVersion != 5) {
			throw new IllegalStateException("Unsupported database migration");
		}
		db.execSQL("ALTER TABLE run_facts ADD COLUMN season_rank TEXT");
	}

	public interface Transaction<T> { T run() throws Exception; }

	/**
	 * Synchronized, so transactions from different threads run one after another. Writes made
	 * through this helper on the same thread join the open transaction. If run throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls all of it back.
	 */
	public synchronized <T> T transaction(Transaction<T> transaction) throws Exception {
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			T result = transaction.run();
			database.setTransactionSuccessful();
			return result;
		} finally {
			database.endTransaction();
		}
	}

	public String get(String key, String fallback) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k=?", new String[]{key})) {
			// A missing key gives fallback; a stored value is never null because v is NOT NULL.
			return cursor.moveToFirst() ? cursor.getString(0) : fallback;
		}
	}

	public void put(String key, String value) {
		// Replaces any existing value, because k is the primary key.
		getWritableDatabase().execSQL(
			"INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", new Object[]{key, value});
	}

	public File uploadLock() {
		return new File(getDatabaseName() + ".upload.lock");
	}

	public JSONObject session() throws Exception {
		String encrypted = get("credentials", "");
		// With nothing stored this is an empty JSONObject, never null; decryption and parse
		// failures propagate.
		return encrypted.isEmpty() ? new JSONObject() : new JSONObject(cipher.decrypt(encrypted));
	}

	public void session(JSONObject value) throws Exception {
		put("credentials", cipher.encrypt(value.toString()));
	}

	public boolean isCurrent(JSONObject session) throws Exception {
		JSONObject current = session();
		// An empty generation never matches, so a session saved without one is never current.
		// Generation and token must both equal the stored ones.
		return !session.optString("generation").isEmpty()
			&& session.optString("generation").equals(current.optString("generation"))
			&& session.optString("token").equals(current.optString("token"));
	}

	public List<JSONObject> records(String owner, String runId) throws Exception {
		List<JSONObject> records = new ArrayList<>();
		// Without runId this returns the newest 200 battles, newest first. With runId it returns
		// every battle of that run, oldest first.
		String sql = "SELECT payload FROM battles WHERE owner=?"
			+ (runId == null ? " ORDER BY recorded DESC LIMIT 200" : " AND run_id=? ORDER BY recorded");
		try (Cursor cursor = getReadableDatabase().rawQuery(sql,
			runId == null ? new String[]{owner} : new String[]{owner, runId})) {
			while (cursor.moveToNext()) records.add(new JSONObject(cursor.getString(0)));
		}
		return records;
	}

	public List<String> runsForUpload(String owner) {
		List<String> runs = new ArrayList<>();
		// Run ids known from battles or from local run facts, each once.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM "
			+ "(SELECT run_id AS id FROM battles WHERE owner=? UNION SELECT id FROM run_facts WHERE owner=?)"
			+ " GROUP BY id ORDER BY id", new String[]{owner, owner})) {
			while (cursor.moveToNext()) runs.add(cursor.getString(0));
		}
		return runs;
	}

	// Latest ranked and unranked runs, newest first, with their season rank when stored.
	public List<JSONObject> recentRunModes(String owner) throws Exception {
		List<JSONObject> runs = new ArrayList<>();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT started,mode,season_rank FROM run_facts"
			+ " WHERE owner=? AND mode IN ('Ranked','Unranked') ORDER BY started DESC LIMIT 10",
			new String[]{owner})) {
			while (cursor.moveToNext()) {
				JSONObject entry = new JSONObject().put("startedAt", cursor.getString(0))
					.put("gameMode", cursor.getString(1));
				// A null season_rank leaves seasonRank out; stored text is parsed as a JSON
				// object.
				if (!cursor.isNull(2)) entry.put("seasonRank", new JSONObject(cursor.getString(2)));
				runs.add(entry);
			}
		}
		return runs;
	}

	public List<String> runIds(String owner) {
		List<String> runs = new ArrayList<>();
		// Runs are ordered by their latest battle, so the most recently played run comes first.
		try (Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT run_id FROM battles WHERE owner=? GROUP BY run_id ORDER BY max(recorded) DESC",
			new String[]{owner})) {
			while (cursor.moveToNext()) runs.add(cursor.getString(0));
		}
		return runs;
	}

	public String owner(String stamp) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT owner FROM sessions WHERE stamp=?", new String[]{stamp})) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public String receipt(String owner, String kind, String id) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT fingerprint FROM receipts WHERE owner=? AND kind=? AND id=?", new String[]{owner, kind, id})) {
			// An absent receipt gives an empty string, whereas owner gives null for an unknown
			// stamp.
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		}
	}
}
