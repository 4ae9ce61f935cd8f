/*
 * Groups one provider's id, name, base URL, API key and model.
 */
package org.garlanix.kotlin

data class ProviderInfo(
    val id: String,
    val name: String,
    val baseURL: String,
    val apiKey: String,
    val model: String
)
