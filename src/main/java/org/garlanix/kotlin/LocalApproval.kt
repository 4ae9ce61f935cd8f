/*
 * Immutable record keyed by id, holding name, description and arguments as strings.
 */
package org.garlanix.kotlin

data class LocalApproval(val id: String, val name: String, val description: String, val arguments: String)
