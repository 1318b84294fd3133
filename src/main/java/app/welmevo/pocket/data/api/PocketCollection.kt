/*
 * A serializable collection record; only id and name are required, and other absent fields decode
 * to null, false or zero.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PocketCollection(
    val id: String,
    val name: String,
    val description: String? = null,
    val shared: Boolean = false,
    val itemCount: Int = 0,
    val createdAt: String? = null,
    val url: String? = null,
)
