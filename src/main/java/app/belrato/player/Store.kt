package app.belrato.player

import android.content.Context
import android.content.SharedPreferences

/** Player preferences kept in the "ckplayer" SharedPreferences. Watch-history and account
 *  calls are stubs: nothing counts as watched and the user is always signed in. */
object Store {
    fun isWatched(ctx: Context, id: String): Boolean = false
    fun signedIn(ctx: Context): Boolean = true
    /**
     * Does nothing, so isWatched keeps returning false after a call.
     */
    @Suppress("UNUSED_PARAMETER") fun setWatched(ctx: Context, id: String, on: Boolean) {}
    @Suppress("UNUSED_PARAMETER") fun blurUnwatched(ctx: Context): Boolean = false
    @Suppress("UNUSED_PARAMETER") fun markWatchedTitle(ctx: Context, t: Title) {}
    @Suppress("UNUSED_PARAMETER") fun clearProgress(ctx: Context, titleId: String) {}
    @Suppress("UNUSED_PARAMETER") fun removeContinue(ctx: Context, titleId: String) {}

    /** Subtitle render size multiplier (default 1.0). */
    fun subScale(ctx: Context): Float =
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getFloat("subScale", 1f)
    fun setSubScale(ctx: Context, v: Float) {
        // apply() updates the in-memory value at once and writes to disk in the background, so
        // subScale sees it immediately.
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().putFloat("subScale", v).apply()
    }

    /** Default subtitle language code (defaults to "off"). */
    fun subLang(ctx: Context): String =
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getString("subLang", "off") ?: "off"
    fun setSubLang(ctx: Context, v: String) {
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().putString("subLang", v).apply()
    }

    /** Subtitle style and position. */
    fun subBg(ctx: Context): Boolean = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getBoolean("subBg", false)
    fun subOutline(ctx: Context): Boolean = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getBoolean("subOutline", true)
    fun subPos(ctx: Context): Int = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getInt("subPos", 0)

    /** Stores the last played entry as "titleId|sid" under cwLast. */
    fun setCwLast(ctx: Context, titleId: String, sid: String) {
        // Joined with "|" into one string, e.g. titleId "t1" and sid "s3" give "t1|s3".
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().putString("cwLast", "$titleId|$sid").apply()
    }

    /** Preferred audio language (default "en"). */
    fun audioLang(ctx: Context): String =
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getString("audioLang", "en") ?: "en"

    /** Whether the next episode plays automatically (default on). */
    fun autoplayNext(ctx: Context): Boolean = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getBoolean("autoplayNext", true)

    /**
     * Stored under the key "seekStep", not "seekStepSec"; defaults to 10 seconds.
     */
    fun seekStepSec(ctx: Context): Int = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getInt("seekStep", 10)

    /** Resume-position bookmarks (pos:<epId>). pos()/savePos/clearPos read+write it. */
    fun pos(ctx: Context, epId: String): Pair<Long, Long>? {
        val s = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getString("pos:$epId", null) ?: return null
        // A value without exactly one "|" yields null; a half that isn't a number reads as 0, e.g.
        // "abc|5000" gives (0, 5000) and "90000|1800000" gives (90000, 1800000).
        val p = s.split("|"); if (p.size != 2) return null
        return Pair(p[0].toLongOrNull() ?: 0L, p[1].toLongOrNull() ?: 0L)
    }
    fun savePos(ctx: Context, epId: String, pos: Long, dur: Long) {
        // Writes the "pos|dur" form that pos() splits; the order matters, position first and
        // duration second.
        ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().putString("pos:$epId", "$pos|$dur").apply()
    }
    /**
     * After removal pos() returns null for this episode.
     */
    fun clearPos(ctx: Context, epId: String) { ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().remove("pos:$epId").apply() }

    /** Video scale mode, persisted (default 0). */
    fun scaleMode(ctx: Context): Int = ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).getInt("scaleMode", 0)
    fun setScaleMode(ctx: Context, v: Int) { ctx.getSharedPreferences("ckplayer", Context.MODE_PRIVATE).edit().putInt("scaleMode", v).apply() }
}
