package org.garlanix.kotlin

/**
 * Engine-side settings; scanAttachments gates the document picker.
 */
data class AppSettings(val scanAttachments: Boolean = false)
