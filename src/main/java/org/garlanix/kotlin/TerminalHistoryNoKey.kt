package org.garlanix.kotlin

// Default content type for history items: none.
private object TerminalHistoryNoKey : (Any?) -> Void? {
    /**
     * Ignores its argument, so every history item gets the same null type.
     */
    override fun invoke(item: Any?): Void? = null
}
