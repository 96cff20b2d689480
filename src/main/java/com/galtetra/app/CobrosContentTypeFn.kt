/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.galtetra.app

internal class CobrosContentTypeFn(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
