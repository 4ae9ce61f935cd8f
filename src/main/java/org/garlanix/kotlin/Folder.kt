/*
 * Immutable value pairing a cwd string with a name.
 */
package org.garlanix.kotlin

data class Folder(val cwd: String, val name: String)
