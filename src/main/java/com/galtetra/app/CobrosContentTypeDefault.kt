package com.galtetra.app

// Default content type for list items: none.
internal object CobrosContentTypeDefault : Function1<Any?, Any?> {
    /**
     * Null gives every item the same content type, so all compositions are reusable.
     */
    override fun invoke(item: Any?): Any? = null
}
