/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.galtetra.app

internal class CobrosKeyFn(private val key: (Any) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
