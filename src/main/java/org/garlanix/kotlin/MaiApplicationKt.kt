/*
 * Helpers that turn a possibly null JSONArray into a list of its objects, callable from Kotlin or
 * Java.
 */
@file:JvmName("MaiApplicationKt")

package org.garlanix.kotlin

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // getJSONObject throws JSONException if any element is not an object.
    return List(length()) { getJSONObject(it) }
}

@JvmName("objectsOf")
fun objects(array: JSONArray?) = array.objects()
