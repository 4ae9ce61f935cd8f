/*
 * Holds a remote entry's path, name, directory flag and size, defaulting to zero.
 */
package org.garlanix.kotlin

data class RemoteFile(val path: String, val name: String, val directory: Boolean, val size: Long = 0)
