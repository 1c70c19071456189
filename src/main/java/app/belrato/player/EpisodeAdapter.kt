/*
 * Binds a fixed list of episodes into RecyclerView rows, each showing a season/episode code, an
 * optional name, its aired state and a rounded thumbnail. The row matching the current stream's
 * season and episode is marked and tinted. Unaired rows are dimmed and ignore clicks, while aired
 * rows pass their episode to the onClick callback.
 */
package app.belrato.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import java.util.Locale

class EpisodeAdapter(
    private val episodes: List<Ck.Episode>,
    private val current: Ck.StreamCtx,
    private val onClick: (Ck.Episode) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val label: TextView = v.findViewById(R.id.ep_label)
        val thumb: ImageView = v.findViewById(R.id.ep_thumb)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

    override fun getItemCount() = episodes.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val e = episodes[pos]
        // A match needs both season and episode, so when current.episode is null no row is marked
        // even if the season matches.
        val isCurrent = e.season == current.season && current.episode != null && e.episode == current.episode
        h.label.text = buildString {
            if (isCurrent) append("▶ ")
            // Locale.US keeps the digits ASCII: season 1, episode 5 gives S01E05, and values of
            // 100 or more print every digit.
            append("S%02dE%02d".format(Locale.US, e.season, e.episode))
            if (e.name.isNotBlank()) append("\n").append(e.name)
            if (!e.aired) append("\n(not aired)")
        }
        h.label.setTextColor(if (isCurrent) 0xFF9F86FF.toInt() else Color.WHITE)
        h.itemView.alpha = if (e.aired) 1f else 0.4f

        // Episode still with rounded corners; cleared when there's no image.
        val dm = h.itemView.resources.displayMetrics
        // This converts 8dp to pixels, so at density 2.0 the radius is 16px.
        val radiusPx = 8f * dm.density
        val thumb = e.thumb
        if (thumb != null) {
            h.thumb.load(thumb) {
                transformations(RoundedCornersTransformation(radiusPx))
                crossfade(true)
            }
        } else {
            // Rows are recycled, so without this the previous episode's still would stay in the
            // view.
            h.thumb.setImageDrawable(null)
        }

        // Unaired episodes are shown but not clickable — there's nothing to play.
        h.itemView.isFocusable = e.aired
        // The listener is replaced on every bind. The aired check is repeated here because a
        // non-focusable view still fires touch clicks.
        h.itemView.setOnClickListener { if (e.aired) onClick(e) }
    }
}
