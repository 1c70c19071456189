// Replacement for the player server (https://player-host.example): stores progress reports per
// key, profile and episode and answers resume look-ups from them; answers an episode's stream
// request from the configuration in its path, for the keys it is started with; its stream URLs
// redirect to the file, or to a _downloading placeholder while the episode is in `downloading`;
// serves the SRT subtitles it is given.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class PlayerServer(private val keys: Set<String>) {
    val progress = ConcurrentHashMap<String, JSONObject>()
    val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val subtitles = ConcurrentHashMap<String, String>()

    private fun slot(k: Any?, u: Any?, i: Any?, s: Any?, e: Any?) = "$k|$u|$i:$s:$e"

    init {
        Stubs.serve("player-host.example") { ex ->
            val path = ex.requestURI.rawPath
            val q = Stubs.query(ex)
            val stream = Regex("/([^/]+)/stream/series/(\\w+):(\\d+):(\\d+)\\.json").matchEntire(path)
            when {
                path == "/player/progress" && ex.requestMethod == "POST" -> {
                    val r = Stubs.body(ex)
                    progress[slot(r["k"], r["u"], r["i"], r["s"], r["e"])] = r
                    Stubs.reply(ex, 200, "{\"ok\":true}")
                }
                path == "/player/resume" ->
                    progress[slot(q["k"], q["u"], q["i"], q["s"], q["e"])]?.let { Stubs.reply(ex, 200, it) }
                        ?: Stubs.reply(ex, 404, "{}")
                stream != null -> {
                    val cfg = JSONObject(URLDecoder.decode(stream.groupValues[1], "UTF-8"))
                    val key = cfg.optString("subKey")
                    val ep = stream.groupValues.drop(2).joinToString(":")
                    val s = if (key !in keys) JSONObject().put("url", "$BASE/configure").put("title", "Set up your key")
                        else JSONObject().put("url", "$BASE/tbplay/$key/$ep")
                            .put("subtitles", JSONArray().apply {
                                if (subtitles.containsKey(ep)) put(JSONObject().put("url", "$BASE/subs/$ep.srt").put("name", "English"))
                            })
                    Stubs.reply(ex, 200, JSONObject().put("streams", JSONArray().put(s)))
                }
                path.startsWith("/tbplay/") -> {
                    val ep = path.substringAfterLast("/")
                    // A ready file is named relative to this host, the placeholder absolutely.
                    ex.responseHeaders.set("Location",
                        if (ep in downloading) "$BASE/files/${ep}_downloading.mkv" else "/files/$ep.mkv")
                    Stubs.reply(ex, 302)
                }
                path.startsWith("/files/") -> Stubs.reply(ex, 200, ByteArray(16), "video/x-matroska")
                path.startsWith("/subs/") ->
                    subtitles[path.removePrefix("/subs/").removeSuffix(".srt")]?.let { Stubs.reply(ex, 200, it, "application/x-subrip") }
                        ?: Stubs.reply(ex, 404)
                else -> Stubs.reply(ex, 404)
            }
        }
    }

    companion object { const val BASE = "https://player-host.example" }
}
