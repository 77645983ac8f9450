/*
 * Resolves an index to its item's content type; an out-of-range index throws.
 */
package ca.zenleren.voicebible.ui.plan

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
