/*
 * Keeps a device-bound account session, stores battles and run facts in the local database, and
 * uploads them to a server through a pluggable transport. Login creates a session with a fresh
 * token, poll completes the binding once the server reports it bound, and checkSession, sync and
 * token rotation keep that session valid or clear it on a 401. Each network step runs outside a
 * database transaction and writes its result only if db.isCurrent still accepts the session
 * snapshot it started from, so a logout or new login in between is not overwritten. Uploads are
 * serialized through a file lock, skip items whose receipt digest is unchanged, and run after
 * tokens queued by logout are revoked.
 */
package com.zalrerix.android.sync;

import android.content.Context;
import android.database.Cursor;

import com.zalrerix.android.Diag;
import com.zalrerix.android.data.CredentialCipher;
import com.zalrerix.android.data.RecordDatabase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncEngine {
  public interface Transport {
    JSONObject request(String method, String path, String token, JSONObject body) throws Exception;
  }
  /**
   * Holds the session JSON, settings such as syncStatus and shareRuns, the encrypted revoke queue
   * and the run, battle, session and receipt tables.
   */
  public final RecordDatabase db;
  private final Transport api;
  public SyncEngine(Context context) { this(new RecordDatabase(context), new HttpApi()); }
  public SyncEngine(RecordDatabase db, Transport api) { this.db = db; this.api = api; }

  public JSONObject login() throws Exception {
    // Refuses while a token exists, so a second login cannot replace a pending or bound session;
    // clientUuid is generated once and reused on later logins, while generation and token are new
    // each time.
    JSONObject session = db.transaction(() -> { if (!db.session().optString("token").isEmpty()) throw new IllegalStateException("请先退出当前登录"); String uuid = db.get("clientUuid", UUID.randomUUID().toString()); db.put("clientUuid", uuid); JSONObject next = new JSONObject().put("generation", UUID.randomUUID().toString()).put("token", UUID.randomUUID() + "-" + UUID.randomUUID()).put("clientUuid", uuid); db.session(next); return next; });
    // The request runs after the transaction commits, so the new session is already stored if it
    // fails; abandonLogin can then clear it.
    JSONObject pending = api.request("POST", "/binding-sessions", "", new JSONObject().put("protocolVersion", 3).put("clientUuid", session.getString("clientUuid")).put("deviceToken", session.getString("token")).put("displayName", "大巴扎助手 Android").put("platform", "android"));
    // If the session was replaced meanwhile, the nonce is not stored and the returned response is
    // its only copy.
    db.transaction(() -> { if (db.isCurrent(session)) db.session(session.put("nonce", pending.getString("nonce")).put("expiresAt", pending.getString("expiresAt"))); return null; });
    return pending;
  }

  public boolean poll() throws Exception {
    // No nonce means no binding is in progress; poll removes it once binding succeeds.
    JSONObject session = db.session(); String nonce = session.optString("nonce"); if (nonce.isEmpty()) return false;
    // Any status other than bound, including a missing one, means keep polling.
    if (!"bound".equals(api.request("GET", "/binding-sessions/" + nonce, "", null).optString("status"))) return false;
    JSONObject device = api.request("GET", "/device", session.getString("token"), null);
    // Setting checkedAt and rotatedAt to now starts both the one-minute recheck window in sync and
    // the seven-day rotation window. The sessions row records which owner this generation stamp
    // belongs to; capture looks stamps up through db.owner.
    return db.transaction(() -> { if (!db.isCurrent(session)) return false; String owner = device.getString("accountId"); if (owner.isEmpty()) throw new IOException("无效账号"); session.put("owner", owner).put("alias", device.optString("accountAlias", "微信账号")).put("nickname", device.optString("nickname", "")).put("avatarUrl", device.optString("avatarUrl", "")).put("checkedAt", System.currentTimeMillis()).put("rotatedAt", System.currentTimeMillis()); session.remove("nonce"); db.session(session); db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO sessions(stamp,owner) VALUES(?,?)", new Object[] { session.getString("generation"), owner }); return true; });
  }

  public boolean checkSession() throws Exception {
    // A pending login without an owner returns false without any request.
    JSONObject session = db.session(); String owner = session.optString("owner"), token = session.optString("token"); if (owner.isEmpty() || token.isEmpty()) return false;
    // An account mismatch is raised as a 401 so the catch below treats it like a revoked device
    // and clears the session; other statuses and non-HTTP errors propagate and leave the session
    // intact. The alias keeps its previous value when the server omits one, but nickname and
    // avatarUrl reset to empty.
    try { JSONObject device = api.request("GET", "/device", token, null); if (!owner.equals(device.optString("accountId"))) throw new HttpApi.HttpFailure(401); db.transaction(() -> { if (!db.isCurrent(session)) return null; db.session(session.put("alias", device.optString("accountAlias", session.optString("alias", "微信账号"))).put("nickname", device.optString("nickname", "")).put("avatarUrl", device.optString("avatarUrl", "")).put("checkedAt", System.currentTimeMillis())); return null; }); return true; }
    catch (HttpApi.HttpFailure error) { if (error.status != 401) throw error; db.transaction(() -> { if (db.isCurrent(session)) { db.session(new JSONObject()); db.put("syncStatus", "设备已解绑或登录已失效，请重新扫码"); } return null; }); return false; }
  }

  /**
   * Only an unbound login can be abandoned; a bound session must go through logout so its token is
   * queued for revocation.
   */
  public void abandonLogin() throws Exception { db.transaction(() -> { if (!db.session().optString("owner").isEmpty()) throw new IllegalStateException("请先退出当前登录"); db.session(new JSONObject()); return null; }); }
  /**
   * Both the active token and any half-rotated nextToken are queued, because either may be valid
   * on the server; revokePending sends them during sync. The queue update and the cleared session
   * commit in one transaction.
   */
  public void logout() throws Exception { db.transaction(() -> { JSONObject session = db.session(); CredentialCipher cipher = new CredentialCipher("com.zalrerix.android.revokes"); String raw = db.get("revokes", ""); JSONArray revokes = new JSONArray(raw.isEmpty() ? "[]" : cipher.decrypt(raw)); if (!session.optString("token").isEmpty()) revokes.put(session.getString("token")); if (!session.optString("nextToken").isEmpty()) revokes.put(session.getString("nextToken")); db.put("revokes", cipher.encrypt(revokes.toString())); db.session(new JSONObject()); return null; }); }
  /**
   * The generation serves as the stamp passed to capture and saveSeasonRank; an empty stamp means
   * no bound account.
   */
  public String stamp() throws Exception { JSONObject session = db.session(); return session.optString("owner").isEmpty() ? "" : session.optString("generation"); }

  public void beginRun(JSONObject payload) throws Exception {
    String runId = payload.getString("runId"); validId(runId);
    // A literal "null" hero string counts as absent, so the upsert below keeps any hero already
    // stored.
    String owner = ""; String playerHero = payload.optString("playerHero", ""); String hero = "null".equals(playerHero) ? "" : playerHero;
    /* The owner is best effort; without a readable session the row stays unowned. */
    try { owner = db.session().optString("owner", ""); } catch (Exception ignored) { }
    // On conflict started never changes; mode and facts keep old values when the new ones are
    // null; hero changes only to a non-empty value; an existing non-empty owner always wins, else
    // the new owner, or NULL if that is empty too. Facts are written only when victories or
    // prestige is present, e.g. {victories:3, prestige:12, extra:1} stores just victories and
    // prestige.
    db.getWritableDatabase().execSQL("INSERT INTO run_facts(id,started,mode,facts,hero,owner) VALUES(?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET mode=COALESCE(excluded.mode,mode), facts=COALESCE(excluded.facts,facts), hero=COALESCE(NULLIF(excluded.hero,''),hero), owner=COALESCE(NULLIF(owner,''),NULLIF(excluded.owner,''))",
      new Object[] { runId, Instant.now().toString(), payload.isNull("gameMode") ? null : payload.getString("gameMode"),
        payload.has("victories") || payload.has("prestige") ? select(payload, "victories losses finalDay prestige").toString() : null, hero, owner });
  }

  /* Only fills an empty rank on a finished ranked run of the current account, and only while the given session stamp is still current. */
  public void saveSeasonRank(String runId, String stamp, JSONObject seasonRank) throws Exception {
    // A mismatched stamp, a logged-out session or a row failing any WHERE condition updates
    // nothing and raises no error; season_rank IS NULL makes the first saved rank final.
    validId(runId); db.transaction(() -> { JSONObject session = db.session(); final String current = session.optString("owner"); if (!current.isEmpty() && stamp.equals(session.optString("generation"))) db.getWritableDatabase().execSQL("UPDATE run_facts SET season_rank=? WHERE id=? AND owner=? AND mode='Ranked' AND ended IS NOT NULL AND season_rank IS NULL", new String[] { seasonRank.toString(), runId, current }); return null; });
  }
  public void completeRun(String runId, Integer prestige) {
    // Existing facts are merged, so only prestige changes, and an empty facts object is stored as
    // NULL; COALESCE keeps the first end time when a run completes twice. If reading or parsing
    // fails, the fallback still marks the run ended but leaves facts untouched, and its own
    // exceptions are not caught. A missing row makes both updates no-ops.
    try { String previous = null; try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT facts FROM run_facts WHERE id=?", new String[] { runId })) { previous = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null; } JSONObject facts = previous == null || previous.isEmpty() ? new JSONObject() : new JSONObject(previous); if (prestige != null) facts.put("prestige", prestige); db.getWritableDatabase().execSQL("UPDATE run_facts SET ended=COALESCE(ended,?), facts=? WHERE id=?", new Object[] { Instant.now().toString(), facts.length() == 0 ? null : facts.toString(), runId }); }
    catch (Exception error) { db.getWritableDatabase().execSQL("UPDATE run_facts SET ended=COALESCE(ended,?) WHERE id=?", new Object[] { Instant.now().toString(), runId }); }
  }

  public void capture(String stamp, JSONObject payload) throws Exception {
    // getString and getJSONObject throw on missing fields, so a payload without runId, detail,
    // battle or battleId is rejected before anything is stored.
    String runId = payload.getString("runId"); validId(runId); JSONObject detail = payload.getJSONObject("detail"), battle = detail.getJSONObject("battle"); String battleId = battle.getString("battleId"); validId(battleId);
    if (!Arrays.asList("win", "loss").contains(battle.getString("result"))) throw new IOException("无效战果");
    /* Battles without a real opponent are neither stored nor uploaded. */
    final String opponent = battle.optString("opponentHero", ""); if (opponent.isEmpty() || "Common".equals(opponent)) { Diag.i("capture", "skip non-player battle · opponentHero=" + opponent); throw new IOException("非玩家对战，不上报"); }
    // The limit counts characters of the serialized payload, not bytes, and applies before
    // filtering.
    if (payload.toString().length() > 1_048_576) throw new IOException("记录过大");
    // Only whitelisted fields survive; cards are capped at 100 entries and metrics at 10,000, and
    // missing arrays become empty.
    JSONObject clean = new JSONObject().put("runId", runId).put("detail", new JSONObject().put("battle", select(battle, "battleId recordedAt day hour playerHero opponentHero result durationMs captureStatus playerGold")).put("cards", cleanArray(detail.optJSONArray("cards"), 100, "side zone templateId instanceId name tier size enchant tagsJson attributesJson boardSection socket position")).put("metrics", cleanArray(detail.optJSONArray("metrics"), 10_000, "side sourceInstanceId sourceKind metric value unit eventCount coverage")));
    for (String field : new String[] { "gameDataEtag", "dataVersion", "dataVersionSource" }) if (payload.has(field)) clean.put(field, payload.get(field));
    // An empty stamp stores the battle with owner "", while a non-empty stamp that db.owner
    // resolves to null aborts. The placeholder run row takes the battle's recordedAt as started
    // only when no row exists yet; INSERT OR REPLACE replaces any conflicting battle row.
    db.transaction(() -> { String owner = stamp.isEmpty() ? "" : db.owner(stamp); if (owner == null) throw new IOException("无效归属"); db.getWritableDatabase().execSQL("INSERT OR IGNORE INTO run_facts(id,started) VALUES(?,?)", new Object[] { runId, battle.getString("recordedAt") }); db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO battles(owner,id,run_id,recorded,payload) VALUES(?,?,?,?,?)", new Object[] { owner, battleId, runId, battle.getString("recordedAt"), clean.toString() }); return null; });
  }

  public void sync() throws Exception {
    try (RandomAccessFile lockFile = new RandomAccessFile(db.uploadLock(), "rw"); FileChannel channel = lockFile.getChannel()) {
      // tryLock returns null when another process holds the lock and throws
      // OverlappingFileLockException when this process already does; either way the sync is
      // skipped rather than waiting.
      final FileLock lock; try { lock = channel.tryLock(); } catch (OverlappingFileLockException held) { return; } if (lock == null) return;
      JSONObject active = null;
      // A 401 from any step clears the session only if it is still the snapshot this sync started
      // with, then is rethrown; the lock is released on every path.
      try {
        // Pending revocations are sent even when no account is bound; active is set before the
        // owner check so the 401 handler knows which snapshot to clear.
        revokePending(); JSONObject session = db.session(); active = session; String owner = session.optString("owner"); if (owner.isEmpty()) return;
        // The account is rechecked at most once a minute, e.g. checkedAt 90,000 ms ago exceeds
        // 60,000 and triggers a request. A mismatch here is an IOException, not a 401, so the
        // session survives and the sync fails.
        if (System.currentTimeMillis() - session.optLong("checkedAt") > 60_000) { JSONObject device = api.request("GET", "/device", session.getString("token"), null); String current = device.optString("accountId"); if (!owner.equals(current)) throw new IOException("账号不匹配"); db.transaction(() -> { if (db.isCurrent(session)) db.session(session.put("alias", device.optString("accountAlias", session.optString("alias", "微信账号"))).put("nickname", device.optString("nickname", "")).put("avatarUrl", device.optString("avatarUrl", "")).put("checkedAt", System.currentTimeMillis())); return null; }); }
        // When rotation commits, it updates this session object, so the uploads below use the new
        // token.
        rotateIfDue(session);
        // Each run is uploaded before its battles, and isCurrent is checked before each upload so
        // a logout or relogin mid-loop stops the rest.
        for (String runId : db.runsForUpload(owner)) { if (!db.isCurrent(session)) return; List<JSONObject> battles = db.records(owner, runId); JSONObject run; try { run = summarize(owner, runId, battles); } catch (Exception error) { /* A run that cannot be summarized is skipped; its unreceipted records are retried on the next sync. */ Diag.e("sync", "run summary failed · " + runId, error); continue; } upload(session, "run", runId, run); for (JSONObject battle : battles) { if (!db.isCurrent(session)) return; upload(session, "battle", battle.getJSONObject("detail").getJSONObject("battle").getString("battleId"), battle); } }
        // Reached only when the loop finishes; early returns leave the previous status.
        db.put("syncStatus", "同步完成 · " + Instant.now().toString());
      } catch (HttpApi.HttpFailure error) { if (error.status == 401 && active != null) { JSONObject expired = active; db.transaction(() -> { if (db.isCurrent(expired)) { db.session(new JSONObject()); db.put("syncStatus", "设备已解绑或登录已失效，请重新扫码"); } return null; }); } throw error; } finally { lock.release(); }
    }
  }

  /**
   * Rotation is two-phase: the candidate is saved as nextToken, confirmed with the server, then
   * promoted to token, so an interruption leaves a candidate that the next call reuses instead of
   * generating another.
   */
  private void rotateIfDue(JSONObject session) throws Exception {
    String candidate = session.optString("nextToken"); long now = System.currentTimeMillis();
    // Rotation is due after 604,800,000 ms (seven days) since rotatedAt, or checkedAt when
    // rotatedAt is absent; with neither, elapsed is zero. E.g. eight days gives 691,200,000 ms, so
    // a candidate is made.
    if (candidate.isEmpty() && now - session.optLong("rotatedAt", session.optLong("checkedAt", now)) < 604_800_000L) return;
    // False means the session changed, so the candidate is dropped before reaching the server.
    if (candidate.isEmpty()) { candidate = UUID.randomUUID() + "-" + UUID.randomUUID(); final String generated = candidate; if (!db.transaction(() -> { if (!db.isCurrent(session)) return false; db.session(session.put("nextToken", generated)); return true; })) return; }
    // Probing with the candidate covers a refresh that succeeded on the server before the local
    // commit; a 401 means it is unregistered, so the old token registers it. A different account
    // aborts and keeps nextToken.
    try { JSONObject current = api.request("GET", "/device", candidate, null); if (!session.getString("owner").equals(current.optString("accountId"))) throw new IOException("刷新账号不匹配"); }
    catch (HttpApi.HttpFailure error) { if (error.status != 401) throw error; api.request("POST", "/device/token/refresh", session.getString("token"), new JSONObject().put("deviceToken", candidate)); }
    String committed = candidate; db.transaction(() -> { if (db.isCurrent(session)) { session.put("token", committed).put("rotatedAt", System.currentTimeMillis()); session.remove("nextToken"); db.session(session); } return null; });
  }

  private void revokePending() throws Exception {
    final String raw = db.get("revokes", ""); if (raw.isEmpty()) return;
    final CredentialCipher cipher = new CredentialCipher("com.zalrerix.android.revokes"); JSONArray pending = new JSONArray(cipher.decrypt(raw));
    // A 401 means the token is already unusable, so it is removed like a successful revoke; other
    // HTTP failures stop the loop and leave the rest queued. Removal re-reads the stored queue
    // inside the transaction, keeping tokens queued by a logout during the request and dropping
    // every copy of this one.
    for (int i = 0; i < pending.length(); i++) { String token = pending.getString(i); try { api.request("DELETE", "/device/binding", token, null); } catch (HttpApi.HttpFailure error) { if (error.status != 401) throw error; } db.transaction(() -> { JSONArray current = new JSONArray(cipher.decrypt(db.get("revokes", raw))), next = new JSONArray(); for (int j = 0; j < current.length(); j++) if (!token.equals(current.getString(j))) next.put(current.get(j)); db.put("revokes", cipher.encrypt(next.toString())); return null; }); }
  }
  /**
   * Sharing defaults to on; only the exact stored string false disables it.
   */
  public boolean shareRuns() { return !"false".equals(db.get("shareRuns", "true")); }
  public void shareRuns(boolean enabled) { db.put("shareRuns", enabled ? "true" : "false"); }

  private JSONObject summarize(String owner, String runId, List<JSONObject> battles) throws Exception {
    // The last record in the list supplies hero, day, completion time and data versions; every
    // record whose result is not win counts as a loss.
    JSONObject last = battles.isEmpty() ? null : battles.get(battles.size() - 1), battle = last == null ? null : last.getJSONObject("detail").getJSONObject("battle"); int wins = 0, losses = 0; for (JSONObject item : battles) if ("win".equals(item.getJSONObject("detail").getJSONObject("battle").getString("result"))) wins++; else losses++;
    JSONObject run = new JSONObject().put("runId", runId).put("victories", wins).put("losses", losses).put("shareEnabled", shareRuns()).put("sharePolicyVersion", 1); if (battle != null) run.put("hero", battle.optString("playerHero")).put("finalDay", battle.optInt("day"));
    // Stored facts override the counted totals, and the result uses the final victories: for an
    // ended run 10 gives win and 9 gives loss, while an unended run gets no result. completedAt
    // comes from ended only when there are no battles.
    try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT started,mode,ended,facts,hero,season_rank,owner FROM run_facts WHERE id=?", new String[] { runId })) { if (cursor.moveToFirst()) { run.put("startedAt", cursor.getString(0)).put("gameMode", cursor.getString(1)); /* The stored hero is used only when no battle supplied one. */ if (run.optString("hero").isEmpty() && !cursor.isNull(4) && !cursor.getString(4).isEmpty()) run.put("hero", cursor.getString(4)); JSONObject facts = cursor.isNull(3) ? null : new JSONObject(cursor.getString(3)); for (String field : new String[] { "victories", "losses", "finalDay" }) if (facts != null && facts.has(field)) run.put(field, facts.get(field)); if (facts != null && facts.has("prestige")) run.put("prestige", facts.get("prestige")); /* The season rank is sent only when the run belongs to the uploading account. */ if (!cursor.isNull(5) && owner.equals(cursor.getString(6))) run.put("seasonRank", new JSONObject(cursor.getString(5))); if (!cursor.isNull(2)) run.put("result", run.optInt("victories") >= 10 ? "win" : "loss"); if (!cursor.isNull(2) && battle == null) run.put("completedAt", cursor.getString(2)); } }
    // The last battle's recordedAt replaces any completedAt set above.
    if (battle != null) run.put("completedAt", battle.optString("recordedAt")); if (last != null) for (String field : new String[] { "dataVersion", "gameDataEtag", "dataVersionSource" }) if (last.has(field)) run.put(field, last.get(field)); return run;
  }

  private void upload(JSONObject session, String kind, String id, JSONObject item) throws Exception {
    // A matching receipt means this exact content was accepted, so nothing is sent; any change
    // yields a new digest and a re-upload. isCurrent is rechecked just before the request.
    String owner = session.getString("owner"), digest = digest(item); if (digest.equals(db.receipt(owner, kind, id))) return; JSONObject body = new JSONObject().put("protocolVersion", 3).put("runs", new JSONArray()).put("battles", new JSONArray()); body.getJSONArray(kind.equals("run") ? "runs" : "battles").put(item); if (!db.isCurrent(session)) return;
    // The response must report exactly one accepted item of this kind and zero of the other, and a
    // missing count reads as -1 and fails. The receipt is written only while the session is
    // current, so a failed or superseded upload retries next sync.
    JSONObject result = api.request("POST", "/device/sync", session.getString("token"), body); if (result.optInt("acceptedRuns", -1) != (kind.equals("run") ? 1 : 0) || result.optInt("acceptedBattles", -1) != (kind.equals("battle") ? 1 : 0)) throw new IOException("回执不完整，稍后重试"); db.transaction(() -> { if (db.isCurrent(session)) db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO receipts(owner,kind,id,fingerprint) VALUES(?,?,?,?)", new Object[] { owner, kind, id, digest }); return null; });
  }
  /**
   * fields is space-separated; absent fields are omitted rather than set to null.
   */
  private static JSONObject select(JSONObject source, String fields) throws JSONException { JSONObject result = new JSONObject(); for (String field : fields.split(" ")) if (source.has(field)) result.put(field, source.get(field)); return result; }
  /**
   * Entries past limit are dropped silently; a non-object entry throws JSONException.
   */
  private static JSONArray cleanArray(JSONArray source, int limit, String fields) throws JSONException { JSONArray result = new JSONArray(); if (source == null) return result; for (int i = 0; i < Math.min(source.length(), limit); i++) result.put(select(source.getJSONObject(i), fields)); return result; }
  /**
   * Accepts 1 to 160 letters, digits, underscores, dots, colons or hyphens, e.g. run:42_a passes
   * while an empty string or one with a slash fails.
   */
  private static void validId(String value) throws IOException { if (!value.matches("[A-Za-z0-9_.:-]{1,160}")) throw new IOException("无效记录编号"); }
  /**
   * Yields 64 lowercase hex characters of SHA-256 over the canonical UTF-8 text, so receipts
   * compare content regardless of key order.
   */
  public static String digest(Object value) throws Exception { byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical(value).getBytes(StandardCharsets.UTF_8)); StringBuilder result = new StringBuilder(); for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 255)); return result.toString(); }
  /**
   * Keys are sorted, e.g. {"b":1,"a":"x"} becomes {"a":"x","b":1}; arrays keep their order;
   * strings are JSON-quoted; other values use String.valueOf, so 1 and 1.0 give different digests.
   */
  private static String canonical(Object value) throws Exception { if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; List<String> keys = new ArrayList<>(); object.keys().forEachRemaining(keys::add); Collections.sort(keys); StringJoiner values = new StringJoiner(",", "{", "}"); for (String key : keys) values.add(JSONObject.quote(key) + ":" + canonical(object.get(key))); return values.toString(); } if (value instanceof JSONArray) { StringJoiner values = new StringJoiner(",", "[", "]"); JSONArray array = (JSONArray) value; for (int i = 0; i < array.length(); i++) values.add(canonical(array.get(i))); return values.toString(); } return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value); }
}
