// Replacement for the Stremio API (https://api.strem.io/api/...): knows the accounts it is
// started with, checks passwords at login and issues auth keys, and keeps each account's
// datastore collections (libraryItem) by _id for a known auth key.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StremioApi(private val accounts: Map<String, String>) {
    private val sessions = ConcurrentHashMap<String, String>()
    private val stores = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    fun store(email: String, collection: String) = stores.getOrPut("$email/$collection") { ConcurrentHashMap() }

    init {
        Stubs.serve("api.strem.io") { ex ->
            val req = Stubs.body(ex)
            val email = sessions[req.optString("authKey")]
            val res = when (ex.requestURI.path) {
                "/api/login" -> {
                    val who = req.optString("email")
                    if (accounts[who] != req.optString("password")) null
                    else JSONObject().put("authKey", UUID.randomUUID().toString().also { sessions[it] = who })
                        .put("user", JSONObject().put("email", who))
                }
                "/api/datastoreGet" -> email?.let {
                    val items = store(it, req.getString("collection"))
                    val ids = req.optJSONArray("ids") ?: JSONArray()
                    JSONArray(if (req.optBoolean("all")) items.values
                        else (0 until ids.length()).mapNotNull { i -> items[ids.getString(i)] })
                }
                "/api/datastorePut" -> email?.let {
                    val changes = req.getJSONArray("changes")
                    for (i in 0 until changes.length()) changes.getJSONObject(i).let { item ->
                        store(it, req.getString("collection"))[item.getString("_id")] = item
                    }
                    JSONObject().put("success", true)
                }
                else -> return@serve Stubs.reply(ex, 404)
            }
            val error = if (ex.requestURI.path == "/api/login") "Wrong email or password" else "Session does not exist"
            Stubs.reply(ex, 200, if (res != null) JSONObject().put("result", res)
                else JSONObject().put("error", JSONObject().put("message", error)))
        }
    }
}
