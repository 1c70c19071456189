// Replacement for the update server (https://player-updates.example): /player/version offers
// the version and minVersion it is set to, and the APK it names is served from `apk`.
package stubs

import org.json.JSONObject

class UpdateServer(var version: String = "1.0", var minVersion: String = "", var apk: ByteArray = ByteArray(0)) {
    init {
        Stubs.serve("player-updates.example") { ex ->
            when (ex.requestURI.path) {
                "/player/version" -> Stubs.reply(ex, 200, JSONObject().put("version", version)
                    .put("minVersion", minVersion).put("apk", "https://player-updates.example/player/player-$version.apk"))
                "/player/player-$version.apk" -> Stubs.reply(ex, 200, apk, "application/vnd.android.package-archive")
                else -> Stubs.reply(ex, 404)
            }
        }
    }
}
