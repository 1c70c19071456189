/*
 * Puts EpisodeAdapter into a RecyclerView in a Robolectric activity and checks, for three
 * episodes, each row's label, the highlight of the current episode, the dimming of an unaired one,
 * which clicks reach the callback and which rows get a thumbnail. The StreamCtx given to the
 * adapter points at season 1, episode 2, and that row is expected to be the highlighted one.
 */
package app.belrato.player

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EpisodeAdapterTest {
    @Test fun listsEpisodeRows() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only the first episode has a thumbnail path, a local still file, so only its row is
        // expected to get a drawable.
        val eps = listOf(
            Ck.Episode(1, 1, "Pilot", true, File("stubs/still/tt0903747-1-1.png").absolutePath),
            Ck.Episode(1, 2, "Cat's in the Bag...", true),
            Ck.Episode(6, 1, "Announced", false))
        val clicked = mutableListOf<Ck.Episode>()
        val list = RecyclerView(a).apply {
            layoutManager = LinearLayoutManager(a)
            adapter = EpisodeAdapter(eps, Ck.StreamCtx("key-walt", "tt0903747", 1, 2, null, null)) { clicked += it }
        }
        a.setContentView(list)
        // Rows are laid out only as the main looper runs, so the test waits until all three are
        // children.
        waitFor { list.childCount == 3 }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as EpisodeAdapter.VH

        assertEquals("S01E01\nPilot", row(0).label.text.toString())
        assertEquals("▶ S01E02\nCat's in the Bag...", row(1).label.text.toString())
        assertEquals(0xFF9F86FF.toInt(), row(1).label.currentTextColor)
        // The unaired row gets a "(not aired)" line and 0.4 alpha, and its click does not reach
        // the callback, so only the first episode is recorded.
        assertEquals("S06E01\nAnnounced\n(not aired)", row(2).label.text.toString())
        assertEquals(0.4f, row(2).itemView.alpha)
        row(2).itemView.performClick()
        row(0).itemView.performClick()
        assertEquals(listOf(eps[0]), clicked)

        // The thumbnail arrives after the rows are bound, hence the wait; the row without a path
        // keeps no drawable.
        waitFor { row(0).thumb.drawable != null }
        assertNull(row(1).thumb.drawable)
    }
}
