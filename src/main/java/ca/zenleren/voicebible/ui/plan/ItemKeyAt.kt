package ca.zenleren.voicebible.ui.plan

/**
 * Applies key to the item at index. An index out of range throws.
 */
class ItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
