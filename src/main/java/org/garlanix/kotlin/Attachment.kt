package org.garlanix.kotlin

import org.json.JSONArray
import org.json.JSONObject

/**
 * A file attached to a message; path is a copy in the app's storage. Travels as a JSON array string.
 */
data class Attachment(val path: String, val name: String, val mime: String) {
    companion object {
        fun decode(json: String): List<Attachment> = objects(JSONArray(json)).map {
            Attachment(it.optString("path"), it.getString("name"), it.getString("mime"))
        }

        fun encode(items: List<Attachment>): String = JSONArray(items.map {
            JSONObject().put("path", it.path).put("name", it.name).put("mime", it.mime)
        }).toString()
    }
}
