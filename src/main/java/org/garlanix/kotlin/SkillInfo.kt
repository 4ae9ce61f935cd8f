package org.garlanix.kotlin

/**
 * Plain value holder; equality and copy compare all eight fields.
 */
data class SkillInfo(
    val name: String,
    val description: String,
    val body: String,
    val toolName: String,
    val enabled: Boolean,
    val installType: String = "",
    val repository: String = "",
    val directory: String = "",
)
