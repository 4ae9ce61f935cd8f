/*
 * Carries one prompt's id, name and text, as decoded by PebbleState.
 */
package org.garlanix.kotlin

data class Prompt(val id: String, val name: String, val text: String)
