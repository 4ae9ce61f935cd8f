/*
 * Immutable id, name and description of an app, built by XdcLibrary.app from stored metadata.
 */
package org.garlanix.kotlin

data class XdcApp(
    val id: String,
    val name: String,
    val description: String,
)
