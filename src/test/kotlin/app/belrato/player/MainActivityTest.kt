/*
 * Drives MainActivity through Robolectric against the replacement servers. The tests cover the
 * version and link status text, Stremio sign-in and sign-out, the sync test behind a long press on
 * the version label, and the optional and mandatory update paths. waitFor, defined here and used
 * by the other test files, pumps the main looper, because the activity's network replies are
 * posted from background threads. Before each test the update server is reset to offer 1.0 with an
 * empty minVersion, so no update appears unless a test sets one.
 */
package app.belrato.player

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import java.io.File

/** Runs the main looper until [done] holds; the app's replies come from background threads. */
fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
    // The default of 10,000 ms bounds the wait; after it runs out, check throws
    // IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + ms
    while (true) {
        // The looper is idled before each check so that callbacks already posted from background
        // threads have run; between checks the loop sleeps 20 ms.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each call builds a new activity, so a launch after a save shows the stored state.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Before fun noUpdate() {
        Stubs.updates.apply { version = "1.0"; minVersion = "" }
    }

    @Test fun showsVersionAndLinkStatus() {
        val a = launch()
        assertEquals("v1.0", a.text(R.id.version))
        assertTrue(a.text(R.id.status).startsWith("Play anything once from Stremio"))
        // After a parsed link's key is saved, a fresh launch shows the linked status instead of
        // the prompt.
        Ck.saveKey(a, Ck.parse("https://player-host.example/tbplay/key-walt/x?i=tt0903747")!!)
        assertEquals("Linked to BelraTo ✓", launch().text(R.id.status))
    }

    @Test fun signsInAndOutOfStremio() {
        val a = launch()
        val button = a.findViewById<Button>(R.id.st_button)
        // With both fields empty, the click only shows a toast, and the button keeps its sign-in
        // label.
        button.performClick()
        assertEquals("Enter your Stremio email and password", ShadowToast.getTextOfLatestToast())
        assertEquals("Sign in to Stremio", button.text.toString())

        a.findViewById<EditText>(R.id.st_email).setText(" walt@example.com ")
        a.findViewById<EditText>(R.id.st_pass).setText("wrong")
        button.performClick()
        // The button is re-enabled once the login reply has been handled, so waiting on isEnabled
        // waits for the reply.
        waitFor { button.isEnabled }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        // A failed login keeps the typed password and both fields visible; the successful one
        // below clears the password and hides them.
        assertEquals("wrong", a.text(R.id.st_pass))
        assertTrue(a.shown(R.id.st_email) && a.shown(R.id.st_pass))

        a.findViewById<EditText>(R.id.st_pass).setText("blue sky")
        button.performClick()
        waitFor { button.isEnabled }
        assertEquals("Signed in — Continue Watching sync is on", ShadowToast.getTextOfLatestToast())
        assertEquals("", a.text(R.id.st_pass))
        assertTrue(a.text(R.id.st_status).contains("walt@example.com"))
        assertFalse(a.shown(R.id.st_email) || a.shown(R.id.st_pass))
        assertEquals("Sign out of Stremio", button.text.toString())

        // Sign-out needs no wait: the stored Stremio user is null right after the click.
        button.performClick()
        assertNull(Ck.stremioUser(a))
        assertTrue(a.shown(R.id.st_email))
        assertEquals("Sign in to Stremio", button.text.toString())
    }

    @Test fun hiddenSyncTestReportsIntoStremioLibrary() {
        val a = launch()
        // Without a Stremio login, the long press stops at a toast.
        a.findViewById<View>(R.id.version).performLongClick()
        assertEquals("Sign in to Stremio first", ShadowToast.getTextOfLatestToast())

        // stremioLogin runs on the test thread here and gives null on success, leaving the account
        // signed in for the sync test.
        assertNull(Ck.stremioLogin(a, "walt@example.com", "blue sky"))
        a.findViewById<View>(R.id.version).performLongClick()
        // The sync test takes several network steps, hence the longer 15,000 ms wait. It is
        // expected to write a libraryItem for season 1, episode 1 at 300,000 ms.
        waitFor(15_000) { ShadowToast.getTextOfLatestToast().startsWith("datastorePut") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("datastorePut -> HTTP 200"))
        val item = Stubs.stremio.store("walt@example.com", "libraryItem")["tt0903747"]!!
        assertEquals("Breaking Bad", item.getString("name"))
        assertEquals("tt0903747:1:1", item.getJSONObject("state").getString("video_id"))
        assertEquals(300_000L, item.getJSONObject("state").getLong("timeOffset"))
    }

    @Test fun updatesThroughTheInstaller() {
        // With 1.1 offered above the installed 1.0 and no minimum, the update is optional, so the
        // Stremio button stays shown.
        Stubs.updates.apply { version = "1.1"; apk = "apk bytes".toByteArray() }
        val a = launch()
        val up = a.findViewById<Button>(R.id.btn_update)
        waitFor { up.visibility == View.VISIBLE }
        assertEquals("⬆ Update to v1.1", up.text.toString())
        assertTrue(a.shown(R.id.st_button))

        // The first click happens while installing unknown apps is not allowed, so it opens that
        // settings screen with a toast. After permission is granted, the second click saves the
        // APK under cacheDir/updates and opens it through a FileProvider content URI.
        up.performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow BelraTo Player to install updates"))

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        up.performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://app.belrato.player.fileprovider/updates/belrato-player-1.1.apk", install.data.toString())
        assertEquals("apk bytes", File(a.cacheDir, "updates/belrato-player-1.1.apk").readText())
    }

    @Test fun mandatoryUpdateLeavesOnlyTheUpdate() {
        // A minVersion of 1.0.1 above the installed 1.0 makes the update mandatory, which hides
        // every Stremio control and changes the status text.
        Stubs.updates.apply { version = "1.1"; minVersion = "1.0.1" }
        val a = launch()
        waitFor { a.shown(R.id.btn_update) }
        assertEquals("⬆ Update required — v1.1", a.text(R.id.btn_update))
        assertTrue(a.text(R.id.status).startsWith("This version is out of date"))
        listOf(R.id.st_status, R.id.st_email, R.id.st_pass, R.id.st_button).forEach { assertFalse(a.shown(it)) }

        Stubs.updates.apply { version = "1.0"; minVersion = "" }
        val current = launch()
        // When no update is offered, the button never appears, so there is no condition to wait
        // for; a fixed sleep lets the version check finish before the single idle.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(current.shown(R.id.btn_update))
    }
}
