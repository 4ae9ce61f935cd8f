/*
 * Immutable host record with an address plus pinned and connected flags.
 */
package org.garlanix.kotlin

data class Host(val id: String, val name: String, val address: String, val pinned: Boolean, val connected: Boolean)
