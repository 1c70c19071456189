package app.belrato.player

import android.content.Context

/** Sync stub: push() sends nothing anywhere. */
object Sync {
    /**
     * Returns immediately with no effect, so it can be called anytime.
     */
    fun push(ctx: Context) { /* no-op */ }
}
