/*
 * Holds a snapshot of status flags, a code, an error and a prompt list, built from JSON by decode.
 */
package org.garlanix.kotlin

import org.json.JSONObject

data class PebbleState(
    val enabled: Boolean = false,
    val listening: Boolean = false,
    val paired: Boolean = false,
    val pairing: Boolean = false,
    val code: String = "",
    val error: String = "",
    val prompts: List<Prompt> = emptyList()
) {
    companion object {
        fun decode(json: JSONObject?): PebbleState {
            // A null object yields the all-default state: every flag false, and empty code, error
            // and prompts.
            val value = json ?: return PebbleState()
            return PebbleState(
                enabled = value.optBoolean("enabled"),
                listening = value.optBoolean("listening"),
                paired = value.optBoolean("paired"),
                pairing = value.optBoolean("pairing"),
                code = value.optString("code"),
                error = value.optString("error"),
                prompts = value.optJSONArray("prompts").objects().map {
                    // getString throws if a prompt lacks id, name or text, so one bad entry fails
                    // the whole decode, unlike the lenient top-level fields.
                    Prompt(it.getString("id"), it.getString("name"), it.getString("text"))
                }
            )
        }
    }
}
