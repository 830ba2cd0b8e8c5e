/*
 * Pairs a page number with the items loaded for that page.
 */
package be.cyvarix.ucm.base

data class PaginatedResult<T : Any>(val page: Int, val data: List<T>)
