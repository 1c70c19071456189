/*
 * Exercises the Ck helper in a Robolectric application context against the replacement servers
 * that the stubs package starts on first use. The flow covers several steps: parsing a stream link
 * into a StreamCtx and storing its key and user, posting progress and reading resume state back
 * from the player server, probing stream redirects for the downloading placeholder, reading the
 * last SRT cue, local player preferences, fetching a series from Cinemeta and resolving one
 * episode's stream and subtitles. Replies that arrive off the test thread are awaited with
 * waitFor, which is defined in MainActivityTest.kt.
 */
package app.belrato.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class CkTest {
    /**
     * Ck's save and read calls share this context, so a key saved earlier in a test is what later
     * calls with a null key fall back to.
     */
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the shared player server replacement; the tests fill its downloading and subtitles
     * collections and inspect its progress map directly.
     */
    private val player = Stubs.player
    /**
     * Builds a context for the same title, by default season 1, episode 1, with a user; passing
     * null for key or user leaves Ck to use what was saved.
     */
    private fun ctx(key: String?, s: Int? = 1, e: Int? = 1, user: String? = "Walt") =
        Ck.StreamCtx(key, "tt0903747", s, e, "Pilot", user)

    @Test fun parsesStreamLinkAndRemembersKey() {
        // The key comes from the path segment after tbplay, and the other fields come from the i,
        // s, e, t and u query parameters; epId joins id, season and episode with colons.
        val p = Ck.parse("https://player-host.example/tbplay/key-walt/x?i=tt0903747&s=1&e=5&t=Pilot&u=Walt")!!
        assertEquals(Ck.StreamCtx("key-walt", "tt0903747", 1, 5, "Pilot", "Walt"), p)
        assertEquals("tt0903747:1:5", p.epId)
        // A link without i gives null, while a link whose path is not tbplay still parses but
        // carries no key.
        assertNull(Ck.parse("https://player-host.example/tbplay/key-walt/x?s=1"))
        assertNull(Ck.parse("https://player-host.example/watch/key-walt/x?i=tt0903747")!!.subKey)

        // Saved without a user, the key is stored but Ck.user reads back null; saved without a
        // key, the user is not stored either, as the check after it shows.
        Ck.saveKey(c, p.copy(user = null))
        assertEquals("key-walt", Ck.key(c))
        assertNull(Ck.user(c))
        Ck.saveKey(c, p.copy(subKey = null))
        assertNull(Ck.user(c))
    }

    @Test fun reportsProgressToPlayerServer() {
        // This report at 4,000 ms is expected to leave nothing on the server (asserted at the
        // end), unlike the reports at 60,000 and 90,000 ms.
        Ck.reportServer(c, ctx("key-walt", e = 2), 4_000, 2_700_000)
        // Credits and intro bounds travel in the same report and come back as the credits,
        // introFrom and introTo fields checked below.
        Ck.reportServer(c, ctx("key-walt"), 60_000, 2_700_000, credits = 2_600_000, introFrom = 1_000, introTo = 50_000)
        Ck.saveKey(c, ctx("key-saved", user = "Jesse"))
        // With a null key and user, the report is filed under the key and user saved just before
        // it, as the second slot in the wait shows.
        Ck.reportServer(c, ctx(null, e = 3, user = null), 90_000, 2_700_000)
        // Reports are posted off the calling thread, so the test polls until both slots appear;
        // the server builds each slot as key|user|id:season:episode.
        waitFor { player.progress.containsKey("key-walt|Walt|tt0903747:1:1") && player.progress.containsKey("key-saved|Jesse|tt0903747:1:3") }
        val r = player.progress["key-walt|Walt|tt0903747:1:1"]!!
        assertEquals(listOf(60_000L, 2_700_000L, 2_600_000L, 1_000L, 50_000L),
            listOf("pos", "dur", "credits", "introFrom", "introTo").map { r.getLong(it) })
        assertFalse(player.progress.containsKey("key-walt|Walt|tt0903747:1:2"))
    }

    @Test fun readsServerResumeState() {
        val cur = ctx("key-walt", s = 2)
        Ck.reportServer(c, cur, 120_000, 2_700_000)
        // serverState stays null until the earlier report has reached the server, so the test
        // waits for it before reading pos.
        waitFor { Ck.serverState(c, cur) != null }
        assertEquals(120_000L, Ck.serverState(c, cur)!!.getLong("pos"))
        // A different episode or a context without a key gives null rather than some other slot's
        // state.
        assertNull(Ck.serverState(c, cur.copy(episode = 9)))
        assertNull(Ck.serverState(c, cur.copy(subKey = null)))
    }

    @Test fun probesForDownloadingPlaceholder() {
        val url = "https://player-host.example/tbplay/key-walt/tt0903747:1:2"
        // While the episode is not in downloading, the stream redirects to the ready file, so the
        // probe says false; adding the episode switches the redirect to the _downloading
        // placeholder.
        assertFalse(Ck.landsOnPlaceholder(url))
        player.downloading += "tt0903747:1:2"
        assertTrue(Ck.landsOnPlaceholder(url))
        // This host has no running server, so the connection is refused and the probe answers
        // false instead of throwing.
        assertFalse(Ck.landsOnPlaceholder("https://nowhere.example/tbplay/key-walt/tt0903747:1:2"))
    }

    @Test fun findsLastSubtitleCueEnd() {
        player.subtitles["tt0903747:1:4"] =
            "1\n00:10:00,000 --> 01:02:03,450\nSay my name.\n\n2\n00:00:01,000 --> 00:00:02.500\nHi.\n"
        // The expected value is the first cue's end, 01:02:03,450 → 3,600,000 + 120,000 + 3,450 =
        // 3,723,450 ms. The second cue comes later in the file, but its end is written with a dot.
        assertEquals(3_723_450L, Ck.lastSrtCueMs("https://player-host.example/subs/tt0903747:1:4.srt"))
        // The server answers 404 for a subtitle it was not given, which gives -1.
        assertEquals(-1L, Ck.lastSrtCueMs("https://player-host.example/subs/tt0903747:9:9.srt"))
    }

    @Test fun keepsPlayerPreferences() {
        Ck.saveSubScale(c, 1.5f)
        Ck.saveScaleMode(c, 2)
        Ck.saveResume(c, "tt0903747:1:1", 42_000)
        assertEquals(1.5f, Ck.subScale(c))
        assertEquals(2, Ck.scaleMode(c))
        assertEquals(42_000L, Ck.resumeFor(c, "tt0903747:1:1"))
        // An episode with no saved resume point gives 0, and clearResume brings a saved one back
        // to 0.
        assertEquals(0L, Ck.resumeFor(c, "tt0903747:1:2"))
        Ck.clearResume(c, "tt0903747:1:1")
        assertEquals(0L, Ck.resumeFor(c, "tt0903747:1:1"))
    }

    @Test fun fetchesSeriesFromCinemeta() {
        // The expected name, order and aired flags mirror the replacement's cinemeta.json; an id
        // missing from it gets a 404, and fetchSeries gives null.
        val (name, eps) = Ck.fetchSeries("tt0903747")!!
        assertEquals("Breaking Bad", name)
        assertEquals(listOf("1:1", "1:2", "2:1", "6:1"), eps.map { "${it.season}:${it.episode}" })
        assertEquals(listOf(true, true, true, false), eps.map { it.aired })
        // The thumbnail keeps the still URL from the meta unchanged.
        assertEquals("https://v3-cinemeta.strem.io/still/tt0903747-1-1.png", eps[0].thumb)
        assertNull(Ck.fetchSeries("tt0000000"))
    }

    @Test fun resolvesEpisodeStreamAndSubtitles() {
        player.subtitles["tt0903747:1:2"] = "1\n00:00:01,000 --> 00:00:02,000\nHi.\n"
        val ep = Ck.Episode(1, 2, "Cat's in the Bag...", true)
        Ck.saveKey(c, ctx("key-walt"))
        // The passed context has no key, so the stream request uses the saved one; the result's
        // ctx takes the episode's number and the saved user.
        val r = Ck.resolveEpisode(c, ctx(null), ep)!!
        assertEquals("https://player-host.example/tbplay/key-walt/tt0903747:1:2", r.url)
        assertEquals(listOf(Ck.Sub("https://player-host.example/subs/tt0903747:1:2.srt", "English")), r.subs)
        assertEquals(ctx("key-walt", e = 2, user = "Walt"), r.ctx)
        // An unknown key makes the server answer a configure stream instead of a tbplay one, and
        // resolveEpisode gives null.
        assertNull(Ck.resolveEpisode(c, ctx("key-unknown"), ep))
    }
}
