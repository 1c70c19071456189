/*
 * Drives the home screen: version label, link status and a Stremio sign-in/out block whose
 * controls follow the stored user. onCreate fills the labels, calls refreshStremio, and asks
 * Updater for a newer version; the callback reveals and focuses an update button and, for a
 * mandatory update, hides the Stremio block. The sign-in button either logs out at once or runs
 * the login on a background thread and applies the result on the UI thread. refreshStremio is the
 * only code that syncs the Stremio labels and field visibility, so it must run after every sign-in
 * state change. A long press on the version label sends a background progress report and then
 * shows Ck.lastSyncDebug.
 */
package app.belrato.player

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import kotlin.concurrent.thread

// Shows whether the player is linked to BelraTo, and offers an optional
// Stremio sign-in so progress also shows up in "Continue Watching".
class MainActivity : android.app.Activity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.version).text =
            "v" + packageManager.getPackageInfo(packageName, 0).versionName
        // The status depends only on whether Ck.key returns a non-null value for this context.
        findViewById<TextView>(R.id.status).text = if (Ck.key(this) != null) "Linked to BelraTo ✓"
            else "Play anything once from Stremio and this player links itself."

        refreshStremio()

        // Check for a newer version; the button is only shown when an update exists.
        val upBtn = findViewById<Button>(R.id.btn_update)
        Updater.check(this) { upd ->
            upBtn.text = (if (upd.mandatory) "⬆ Update required — v" else "⬆ Update to v") + upd.version
            upBtn.visibility = View.VISIBLE
            upBtn.setOnClickListener {
                // Download messages overwrite the button text, so the label shows the latest
                // status instead of the version.
                Updater.downloadAndInstall(this, upd) { m -> upBtn.text = m }
            }
            // Focus moves to the button so key navigation starts on it.
            upBtn.requestFocus()
            if (upd.mandatory) {
                // Required update: hide the Stremio controls so only the update is left.
                findViewById<TextView>(R.id.status).text =
                    "This version is out of date and can't sync correctly. Update to continue."
                // GONE rather than INVISIBLE, so these views give up their layout space and can't
                // take focus.
                listOf(R.id.st_status, R.id.st_email, R.id.st_pass, R.id.st_button).forEach {
                    findViewById<View>(it).visibility = View.GONE
                }
            }
        }

        findViewById<Button>(R.id.st_button).setOnClickListener { onStremioButton() }

        // Hidden sync test (long-press the version label): sends a test
        // progress report and shows the last sync result.
        findViewById<TextView>(R.id.version).setOnLongClickListener {
            val ctx = this
            // Without a signed-in Stremio user the test stops here, before any thread starts.
            if (Ck.stremioUser(ctx) == null) {
                Toast.makeText(ctx, "Sign in to Stremio first", Toast.LENGTH_SHORT).show()
            } else {
                thread {
                    val probe = Ck.StreamCtx(
                        subKey = null, imdbId = "tt0903747",
                        season = 1, episode = 1, title = "Sync Test", user = null
                    )
                    Ck.reportProgress(ctx, probe, 300_000, 2_700_000)
                    // The toast reads Ck.lastSyncDebug after this fixed wait, with no signal from
                    // reportProgress, so it shows whatever value is present at that moment.
                    Thread.sleep(4000) // give the report time to finish
                    runOnUiThread { Toast.makeText(this, Ck.lastSyncDebug, Toast.LENGTH_LONG).show() }
                }
            }
            // Returning true consumes the long press so it isn't also handled as a click.
            true
        }
    }

    /**
     * A null user means signed out: the fields are shown and the button offers sign-in.
     */
    private fun refreshStremio() {
        val who = Ck.stremioUser(this)
        findViewById<TextView>(R.id.st_status).text = if (who != null)
            "Stremio sync ✓ $who — Continue Watching updates on all your devices"
        else
            "Sign in to Stremio so shows appear in your Continue Watching:"
        val signedIn = who != null
        findViewById<EditText>(R.id.st_email).visibility = if (signedIn) View.GONE else View.VISIBLE
        findViewById<EditText>(R.id.st_pass).visibility = if (signedIn) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.st_button).text = if (signedIn) "Sign out of Stremio" else "Sign in to Stremio"
    }

    private fun onStremioButton() {
        val ctx = this
        // Logout runs directly on the UI thread and refreshes immediately, with no worker thread.
        if (Ck.stremioUser(ctx) != null) {          // signed in -> sign out
            Ck.stremioLogout(ctx); refreshStremio(); return
        }
        // The email is trimmed but the password is kept as typed, so spaces in it count.
        val email = findViewById<EditText>(R.id.st_email).text.toString().trim()
        val pass = findViewById<EditText>(R.id.st_pass).text.toString()
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(ctx, "Enter your Stremio email and password", Toast.LENGTH_SHORT).show(); return
        }
        val btn = findViewById<Button>(R.id.st_button)
        // Disabling the button stops a second login thread from starting while one is running.
        btn.isEnabled = false; btn.text = "Signing in…"
        thread {
            // A null result means success; any other string is shown to the user as the error.
            val msg = Ck.stremioLogin(ctx, email, pass)
            runOnUiThread {
                btn.isEnabled = true
                if (msg == null) {
                    Toast.makeText(ctx, "Signed in — Continue Watching sync is on", Toast.LENGTH_LONG).show()
                    // Only the password is cleared; the refreshStremio call below then hides both
                    // fields.
                    findViewById<EditText>(R.id.st_pass).setText("")
                } else Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                refreshStremio()
            }
        }
    }

}
