/*
 * Turns player stream links into a StreamCtx and keeps player settings in the private "ck" shared
 * preferences: the key, user name, subtitle scale, scale mode and per-episode resume positions. It
 * also talks to three HTTP back ends. Progress goes two ways: reportServer posts the position to
 * the player server, while reportProgress reads, patches and writes back the matching item in the
 * user's Stremio library. reportProgress needs stremioLogin to have stored an auth key first.
 * Cinemeta supplies episode lists and a cached name and poster, and resolveEpisode turns a chosen
 * episode into a playable URL. The blocking calls return null, false or -1 on failure, while the
 * two reporters start their own thread and swallow every error.
 */
package app.belrato.player

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

// Couch King player helpers: stream URL parsing, progress sync with the player
// server and the user's Stremio library, and Cinemeta lookups.

object Ck {

    /**
     * Playback identity taken from a stream link, where season and episode stay null for a movie.
     * epId maps nulls to 0, so movie tt1 gives "tt1:0:0" and S1E3 gives "tt1:1:3"; that string is
     * the suffix used for resume keys.
     */
    data class StreamCtx(
        val subKey: String?,
        val imdbId: String,
        val season: Int?,
        val episode: Int?,
        val title: String?,
        val user: String?
    ) { val epId: String get() = "$imdbId:${season ?: 0}:${episode ?: 0}" }

    data class Sub(val url: String, val name: String)
    /**
     * Built by resolveEpisode: a playable URL, the subtitles of that same stream, and a fresh
     * StreamCtx for the chosen episode.
     */
    data class Resolved(val url: String, val subs: List<Sub>, val ctx: StreamCtx)

    /**
     * One Cinemeta video entry, where aired is decided in fetchSeries and thumb is null when the
     * entry has no thumbnail.
     */
    data class Episode(
        val season: Int,
        val episode: Int,
        val name: String,
        val aired: Boolean,
        val thumb: String? = null
    )

    private const val SITE = "https://player-host.example"

    @Volatile var lastSyncDebug: String = "no sync attempted yet"

    /**
     * Returns null unless the link has an i query parameter. The subKey comes only from paths
     * whose first segment is tbplay or play, so /play/abc/x?i=tt1&s=2&e=5 gives subKey abc, season
     * 2 and episode 5. A non-numeric s or e becomes null instead of failing.
     */
    fun parse(url: String): StreamCtx? = try {
        val u = Uri.parse(url)
        val i = u.getQueryParameter("i") ?: return null
        val seg = u.pathSegments
        val k = if (seg.size >= 2 && (seg[0] == "tbplay" || seg[0] == "play")) seg[1] else null
        StreamCtx(k, i,
            u.getQueryParameter("s")?.toIntOrNull(),
            u.getQueryParameter("e")?.toIntOrNull(),
            u.getQueryParameter("t"),
            u.getQueryParameter("u"))
    } catch (_: Exception) { null }

    private fun prefs(c: Context) = c.getSharedPreferences("ck", Context.MODE_PRIVATE)

    /**
     * Stores nothing when the link had no subKey, so an earlier saved key survives. A null user is
     * stored as blank, which user() reads back as null.
     */
    fun saveKey(c: Context, ctx: StreamCtx) {
        if (ctx.subKey != null)
            prefs(c).edit().putString("subKey", ctx.subKey).putString("user", ctx.user ?: "").apply()
    }

    fun key(c: Context): String? = prefs(c).getString("subKey", null)
    fun user(c: Context): String? = prefs(c).getString("user", null)?.takeIf { it.isNotBlank() }

    // Fire-and-forget progress report to the player server's progress endpoint,
    // keyed by the player's subKey + the profile name. credits and
    // introFrom/introTo (ms) are optional and omitted when null.
    fun reportServer(c: Context, ctx: StreamCtx?, pos: Long, dur: Long, credits: Long? = null, introFrom: Long? = null, introTo: Long? = null) {
        ctx ?: return
        // The ctx key wins over the saved one. With neither key, an unknown duration or under 5 s
        // played, no request is made.
        val key = ctx.subKey ?: key(c) ?: return
        if (dur <= 0 || pos < 5000) return
        // A new thread is started per call, and runCatching discards every error, so callers get
        // no result or failure signal.
        thread {
            runCatching {
                // Season and episode are sent as strings, empty for a movie, with the same key and
                // user fallback as serverState so both endpoints see one identity.
                val body = JSONObject().put("k", key).put("u", ctx.user ?: user(c) ?: "")
                    .put("i", ctx.imdbId).put("s", ctx.season?.toString() ?: "").put("e", ctx.episode?.toString() ?: "")
                    .put("pos", pos).put("dur", dur)
                if (credits != null) body.put("credits", credits)
                if (introFrom != null && introTo != null) body.put("introFrom", introFrom).put("introTo", introTo)
                val conn = (URL("$SITE/player/progress").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 6000; readTimeout = 6000; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading the response is what completes the exchange; the body itself is
                // discarded.
                conn.inputStream.use { it.readBytes() }
            }
        }
    }

    // Synchronous lookup of the server-side watch state for ctx from the
    // player server's resume endpoint. Returns null on any failure.
    fun serverState(c: Context, ctx: StreamCtx?): JSONObject? {
        ctx ?: return null
        val key = ctx.subKey ?: key(c) ?: return null
        // Only the user name is URL-encoded; key and imdbId are inserted as they are, and a movie
        // sends empty s= and e=.
        val uEnc = URLEncoder.encode(ctx.user ?: user(c) ?: "", "UTF-8")
        val q = "&s=${ctx.season ?: ""}&e=${ctx.episode ?: ""}"
        // Runs on the caller's thread with a 5 s timeout, and both a network failure and a
        // non-JSON body yield null.
        val body = get("$SITE/player/resume?k=$key&u=$uEnc&i=${ctx.imdbId}$q", 5000) ?: return null
        return runCatching { JSONObject(body) }.getOrNull()
    }

    // Probe whether a stream URL redirects to a `_downloading` placeholder file.
    // Follows up to 4 redirect hops manually; returns true only if a Location
    // header points at the placeholder, false otherwise or on any error.
    fun landsOnPlaceholder(url: String): Boolean {
        var dest: String = url
        // Each pass makes one request with redirects disabled. A chain longer than four hops that
        // never shows the marker ends in false.
        repeat(4) {
            var redirected = false
            try {
                val conn = (URL(dest).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                // responseCode performs the request; only the status and the Location header are
                // used, and the body is never read.
                val code = conn.responseCode
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                redirected = code in 300..399 && loc != null
                // A non-redirect status, such as 200 from the final file, ends the probe as false.
                if (!redirected) return false
                // redirected being true means loc is non-null here.
                if (loc!!.contains("_downloading")) return true
                // Resolve relative Locations against the current URL.
                dest = if (loc.startsWith("http")) loc
                       else URL(URL(dest), loc).toString()
            } catch (_: Exception) {
                // Any network or URL error counts as no redirect, so the check after the try
                // returns false.
                redirected = false
            }
            if (!redirected) return false
        }
        return false
    }

    // Fetch the URL and return the highest end-timestamp of any SRT cue in
    // the file. On any fetch failure we return -1.
    fun lastSrtCueMs(url: String): Long {
        // Uses an 8 s timeout. -1 is also the result for an oversized body or a file with no cue
        // line.
        val body = get(url, 8000) ?: return -1L
        if (body.length > 2_000_000) return -1L  // refuse to parse anything silly-large
        var max = -1L
        // Matches the end time after each -->, accepting comma or dot before the milliseconds. For
        // example, --> 01:02:03,450 gives 3600000+120000+3000+450 = 3723450 ms.
        val re = Regex("""-->\s*(\d+):(\d{2}):(\d{2})[,.](\d{3})""")
        re.findAll(body).forEach { m ->
            val t = m.groupValues[1].toLong() * 3600_000 +
                    m.groupValues[2].toLong() * 60_000 +
                    m.groupValues[3].toLong() * 1000 +
                    m.groupValues[4].toLong()
            // Cues are not assumed to be in order, so the largest end time is kept rather than the
            // last match.
            if (t > max) max = t
        }
        return max
    }

    // Subtitle text scale — 1.0 = default size.
    fun subScale(c: Context): Float = prefs(c).getFloat("subScale", 1.0f)
    /**
     * apply() writes to disk in the background, but subScale sees the new value at once in this
     * process.
     */
    fun saveSubScale(c: Context, v: Float) = prefs(c).edit().putFloat("subScale", v).apply()

    // Fullscreen scale mode, remembered across sessions as a global preference.
    fun scaleMode(c: Context): Int = prefs(c).getInt("scaleMode", 0)
    /**
     * The meaning of the int is left to the caller; 0 is returned when nothing has been saved.
     */
    fun saveScaleMode(c: Context, v: Int) = prefs(c).edit().putInt("scaleMode", v).apply()

    // Resume — persisted as `"pos:" + epId` (e.g. "pos:tt1234:1:3"), so
    // different episodes remember separately.
    fun resumeFor(c: Context, epId: String): Long =
        prefs(c).getLong("pos:$epId", 0L)

    /**
     * A null epId, as when there is no StreamCtx, is ignored. Otherwise the position overwrites
     * whatever was stored for that episode.
     */
    fun saveResume(c: Context, epId: String?, pos: Long) {
        if (epId == null) return
        prefs(c).edit().putLong("pos:$epId", pos).apply()
    }

    /**
     * After removal, resumeFor falls back to 0 for that episode.
     */
    fun clearResume(c: Context, epId: String?) {
        if (epId == null) return
        prefs(c).edit().remove("pos:$epId").apply()
    }

    // Stremio account — persisted so we can write to the user's Stremio library.
    fun stremioUser(c: Context): String? = prefs(c).getString("stUser", null)

    private const val STREMIO_API = "https://api.strem.io/api"

    /**
     * Posts JSON to one Stremio API path and parses the reply as JSON. Every call overwrites
     * lastSyncDebug, either with the path plus status and up to 160 characters of body, or with
     * the exception name and message. Any exception yields null.
     */
    private fun stPost(path: String, body: JSONObject): JSONObject? = try {
        val conn = (URL("$STREMIO_API/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        lastSyncDebug = "$path -> HTTP ${conn.responseCode}: ${text.take(160)}"
        JSONObject(text)
    } catch (t: Exception) {
        lastSyncDebug = "$path -> ${t.javaClass.simpleName}: ${t.message?.take(140)}"
        null
    }

    // Log in to Stremio with the user's own credentials; the auth key is stored
    // on-device only. Returns null on success, or an error message.
    fun stremioLogin(c: Context, email: String, pass: String): String? {
        // A null reply means the request or the JSON parse failed.
        val res = stPost("login", JSONObject().put("email", email).put("password", pass))
            ?: return "Couldn't reach Stremio"
        val result = res.optJSONObject("result")
        // A missing authKey reads as an empty string and so counts as a failed login.
        val key = result?.optString("authKey", "")
        return if (!key.isNullOrEmpty()) {
            prefs(c).edit().putString("stAuth", key)
                .putString("stUser", result?.optJSONObject("user")?.optString("email") ?: email).apply()
            null
        } else res.optJSONObject("error")?.optString("message") ?: "Login failed"
    }

    /**
     * Once stAuth is gone, reportProgress returns early, so library sync stops.
     */
    fun stremioLogout(c: Context) {
        prefs(c).edit().remove("stAuth").remove("stUser").apply()
    }

    // Cached name/poster per imdbId so we don't hit Cinemeta every report.
    private val metaBriefCache = ConcurrentHashMap<String, Pair<String, String?>>()
    /**
     * The cache key is the imdbId alone, ignoring type. Failures are not cached, so a later call
     * retries, and they return the imdbId as name with no poster. An empty poster is stored as
     * null.
     */
    private fun metaBrief(imdb: String, type: String): Pair<String, String?> {
        metaBriefCache[imdb]?.let { return it }
        val body = get("https://v3-cinemeta.strem.io/meta/$type/$imdb.json") ?: return imdb to null
        return runCatching {
            val m = JSONObject(body).getJSONObject("meta")
            val r = m.optString("name", imdb) to m.optString("poster", "").let { if (it.isEmpty()) null else it }
            metaBriefCache[imdb] = r; r
        }.getOrDefault(imdb to null)
    }

    // Report progress into the user's Stremio library datastore.
    // Background thread, best-effort.
    fun reportProgress(c: Context, ctx: StreamCtx?, pos: Long, dur: Long) {
        ctx ?: return
        // Needs a stored Stremio auth key. Without one, or below the same zero-duration and 5 s
        // thresholds as reportServer, nothing is sent.
        val auth = prefs(c).getString("stAuth", null) ?: return
        if (dur <= 0 || pos < 5000) return
        thread {
            runCatching {
                val type = if (ctx.season != null) "series" else "movie"
                // Series items point video_id at imdbId:season:episode, while movies use the bare
                // imdbId.
                val videoId = if (ctx.season != null) "${ctx.imdbId}:${ctx.season}:${ctx.episode}" else ctx.imdbId
                // UTC ISO timestamp with milliseconds and a literal Z, used for _ctime, _mtime and
                // lastWatched.
                val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                // pull the existing library entry so we update it in place
                val got = stPost("datastoreGet", JSONObject()
                    .put("authKey", auth).put("collection", "libraryItem")
                    .put("ids", JSONArray().put(ctx.imdbId)).put("all", false))
                // The first result of datastoreGet is the existing library item. A failed or empty
                // lookup falls through to building a new item.
                var item: JSONObject? = got?.optJSONArray("result")?.optJSONObject(0)
                if (item == null) {
                    // New items take their name and poster from Cinemeta and start with zeroed
                    // watch counters.
                    val (nm, po) = metaBrief(ctx.imdbId, type)
                    item = JSONObject().put("_id", ctx.imdbId).put("name", nm).put("type", type)
                        .put("poster", po ?: JSONObject.NULL).put("removed", false).put("temp", false)
                        .put("_ctime", now)
                        .put("state", JSONObject().put("timesWatched", 0).put("timeWatched", 0)
                            .put("overallTimeWatched", 0).put("flaggedWatched", 0).put("watched", "")
                            .put("noNotif", false))
                }
                // removed is forced to false, so playback brings a removed item back into the
                // library.
                item.put("_mtime", now).put("removed", false)
                val st = item.optJSONObject("state") ?: JSONObject()
                // timeOffset and timeWatched both become the current position. overallTimeWatched
                // grows by a fixed 60000 ms on every report, whatever time has actually passed.
                st.put("lastWatched", now).put("timeOffset", pos).put("duration", dur)
                    .put("video_id", videoId).put("timeWatched", pos)
                    .put("overallTimeWatched", st.optLong("overallTimeWatched") + 60000)
                item.put("state", st)
                // The whole item is written back as one change, and the reply shows up only in
                // lastSyncDebug.
                stPost("datastorePut", JSONObject().put("authKey", auth)
                    .put("collection", "libraryItem").put("changes", JSONArray().put(item)))
            }
        }
    }

    /**
     * Blocking GET with a fixed User-Agent and a 10 s default for both connect and read. Any
     * failure returns null, including an error status, since inputStream throws for 4xx and 5xx.
     */
    private fun get(url: String, timeoutMs: Int = 10000): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", "BelraToPlayer/1.0")
        }
        conn.inputStream.bufferedReader().use { it.readText() }
    } catch (_: Exception) { null }

    // The `released` field is compared as its [0,19] prefix parsed into ms;
    // episodes with a future or missing date are marked as not aired.
    fun fetchSeries(imdbId: String): Pair<String, List<Episode>>? {
        val body = get("https://v3-cinemeta.strem.io/meta/series/$imdbId.json") ?: return null
        return try {
            val meta = JSONObject(body).getJSONObject("meta")
            val name = meta.optString("name", "")
            // A series with no videos array still returns its name with an empty list.
            val videos = meta.optJSONArray("videos") ?: return Pair(name, emptyList())
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = System.currentTimeMillis()
            val out = ArrayList<Episode>()
            for (i in 0 until videos.length()) {
                val v = videos.getJSONObject(i)
                val s = v.optInt("season", -1)
                // episode falls back to the number field. Entries without a positive season and
                // episode, such as season 0 specials, are skipped.
                val e = v.optInt("episode", v.optInt("number", -1))
                if (s <= 0 || e <= 0) continue
                val released = v.optString("released", "")
                val aired = try {
                    if (released.isNotEmpty()) {
                        // Only the first 19 characters are read, as UTC; for example,
                        // 2020-01-05T02:00:00.000Z becomes 2020-01-05T02:00:00.
                        val dt = iso.parse(released.substring(0, 19))!!
                        dt.time <= now
                    } else false
                } catch (_: Exception) { true }
                val name = v.optString("name", v.optString("title", ""))
                val thumb = v.optString("thumbnail", "").takeIf { it.isNotEmpty() }
                out.add(Episode(s, e, name, aired, thumb))
            }
            // Sorted by season and then episode, so the result does not depend on the order
            // Cinemeta sends.
            out.sortWith(compareBy({ it.season }, { it.episode }))
            Pair(name, out)
        } catch (_: Exception) { null }
    }

    // Blocking — caller must invoke from a background thread.
    fun resolveEpisode(c: Context, cur: StreamCtx, ep: Episode): Resolved? {
        // Needs the ctx key or the saved subKey and returns null without one.
        val key = cur.subKey ?: key(c) ?: return null
        // The JSON config is built by hand, and quotes and backslashes are stripped from the user
        // name so it cannot break the string.
        val configuration = """{"subKey":"$key","userName":"${(cur.user ?: user(c) ?: "").replace("\"", "").replace("\\", "")}"}"""
        // The URL-encoded config becomes a path segment, and the id always carries season and
        // episode.
        val cfgEnc = URLEncoder.encode(configuration, "UTF-8")
        val id = "${cur.imdbId}:${ep.season}:${ep.episode}"
        val body = get("$SITE/$cfgEnc/stream/series/$id.json", 15000) ?: return null
        return try {
            val streams = JSONObject(body).optJSONArray("streams") ?: return null
            var url: String? = null
            val subs = ArrayList<Sub>()
            for (i in 0 until streams.length()) {
                val s = streams.getJSONObject(i)
                val u = s.optString("url", "")
                // Skips empty URLs and ones pointing at /unavailable or /configure, then takes the
                // first remaining stream.
                if (u.isEmpty() || u.contains("/unavailable") || u.contains("/configure")) continue
                url = u
                val a = s.optJSONArray("subtitles")
                if (a != null) for (j in 0 until a.length()) {
                    val o = a.getJSONObject(j)
                    // Only subtitles of the chosen stream are kept, and a missing name defaults to
                    // English.
                    if (o.optString("url").isNotEmpty()) subs.add(Sub(o.getString("url"), o.optString("name", "English")))
                }
                break
            }
            val u = url ?: return null
            // The new StreamCtx keeps the key actually used, the current title and user, and the
            // chosen episode, so later reports and resume keys follow the new episode.
            Resolved(u, subs, StreamCtx(key, cur.imdbId, ep.season, ep.episode, cur.title, cur.user))
        } catch (_: Exception) { null }
    }
}
