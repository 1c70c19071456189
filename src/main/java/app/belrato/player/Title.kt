/*
 * Bundles a title's id, type, name, optional poster and description.
 */
package app.belrato.player

/**
 * desc defaults to null, so callers may omit it.
 */
data class Title(val id: String, val type: String, val name: String, val poster: String?, val desc: String? = null)
