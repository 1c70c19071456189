// Replacement for Cinemeta (https://v3-cinemeta.strem.io/meta/{type}/{id}.json): answers the
// metas of its own small data file, cinemeta.json beside this file, and 404 for any other id;
// the episode stills it names are the files of still/ beside it.
package stubs

import org.json.JSONObject
import java.io.File

class Cinemeta {
    private val metas = JSONObject(File("stubs/cinemeta.json").readText())

    init {
        Stubs.serve("v3-cinemeta.strem.io") { ex ->
            val still = File("stubs" + ex.requestURI.path)
            if (ex.requestURI.path.startsWith("/still/") && still.isFile)
                return@serve Stubs.reply(ex, 200, still.readBytes(), "image/png")
            val m = Regex("/meta/(\\w+)/(\\w+)\\.json").matchEntire(ex.requestURI.path)
            val meta = m?.let { metas.optJSONObject(it.groupValues[1])?.optJSONObject(it.groupValues[2]) }
            if (meta == null) Stubs.reply(ex, 404, "{}") else Stubs.reply(ex, 200, JSONObject().put("meta", meta))
        }
    }
}
