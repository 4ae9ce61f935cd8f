package org.garlanix.kotlin

// Default content type for tab items: none.
private object TerminalTabNoKey : (Any?) -> Void? {
    /**
     * Ignores the tab, so every tab gets the same null type.
     */
    override fun invoke(tab: Any?): Void? = null
}
