/*
 * Resolves an index to the key computed for the item at that index.
 */
package ca.zenleren.voicebible.ui.plan

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
