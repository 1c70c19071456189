/*
 * Fetches a JSON version record on a background thread and compares its dotted version with the
 * installed versionName. A newer release reaches the UI thread as an Update callback. The caller
 * then passes that Update to downloadAndInstall, which streams the APK into the cache's updates
 * folder. Back on the UI thread, it opens the system installer through a FileProvider URI, or
 * sends the user to the install-permission settings so they can press Update again.
 */
package app.belrato.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Self-update: ask the version endpoint, download + hand to the installer. */
object Updater {

    data class Update(val version: String, val apkUrl: String, val mandatory: Boolean = false)

    /** onUpdate(Update) if newer; mandatory when the installed version is below minVersion. */
    fun check(a: Activity, onUpdate: (Update) -> Unit) {
        thread {
            try {
                val json = JSONObject(URL("https://player-updates.example/player/version").readText())
                val latest = json.getString("version")
                val current = a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: "0"
                val minV = json.optString("minVersion", "")
                // Mandatory only when minVersion is present and strictly above the installed
                // version, e.g. minVersion 1.2 with current 1.1.9 gives true, while current 1.2
                // gives false.
                val mandatory = minV.isNotBlank() && newer(minV, current)
                // Equal versions return false, so no callback fires.
                if (newer(latest, current)) {
                    a.runOnUiThread {
                        onUpdate(Update(latest, json.getString("apk"), mandatory))
                    }
                }
            } catch (e: Exception) { /* network or parse errors are ignored */ }
        }
    }

    /** Numeric dotted-version compare (so 0.4.10 > 0.4.9). */
    private fun newer(remote: String, local: String): Boolean {
        val av = remote.split("."); val bv = local.split(".")
        for (i in 0 until maxOf(av.size, bv.size)) {
            // Missing or non-numeric parts count as 0, so 1.2 equals 1.2.0; for 0.4.10 against
            // 0.4.9 the loop decides at index 2 with 10 > 9.
            val x = av.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val y = bv.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (x != y) return x > y
        }
        return false
    }

    fun downloadAndInstall(a: Activity, upd: Update, onStatus: (String) -> Unit) {
        onStatus("Downloading v${upd.version}…")
        thread {
            try {
                val dir = File(a.cacheDir, "updates").apply { mkdirs() }
                // fileSafe turns every character outside letters, digits, dot, underscore and
                // hyphen into an underscore before the version becomes part of the file name.
                val file = File(dir, "belrato-player-${fileSafe(upd.version)}.apk")
                // The resolved path must stay directly under the updates directory; otherwise the
                // download is refused.
                if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    throw IllegalArgumentException("Invalid version")
                }
                val url = URL(upd.apkUrl)
                // Only http and https URLs reach openStream.
                if (!url.protocol.equals("https", ignoreCase = true) &&
                    !url.protocol.equals("http", ignoreCase = true)) {
                    throw IllegalArgumentException("Unsupported download URL")
                }
                url.openStream().use { input ->
                    file.outputStream().use { out -> input.copyTo(out) }
                }
                // Both streams are closed by use before the installer is started here.
                a.runOnUiThread {
                    onStatus("Update to v${upd.version}")
                    install(a, file)
                }
            } catch (e: Exception) {
                a.runOnUiThread { onStatus("Update failed — try again (${e.message})") }
            }
        }
    }

    private fun fileSafe(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun install(activity: Activity, file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(
                activity,
                "Allow BelraTo Player to install updates, then press Update again",
                Toast.LENGTH_LONG
            ).show()
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
            return
        }
        // The authority string must match a FileProvider registered for this package; the read
        // grant below lets the installer open the file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
