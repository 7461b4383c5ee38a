/*
 * Reads typed fields out of JSON objects parsed with a lenient configuration, and wraps plain
 * Kotlin values as JSON elements. Each scalar getter goes through the private prim lookup, which
 * treats an absent key, a nested object or array, and JSON null alike as missing. The get forms
 * then throw IllegalArgumentException, while the opt forms return the given default.
 */
package com.dranotia.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** JSON that ignores unknown keys. */
val LenientJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Throws when the text is not valid JSON or its root is not an object, for example an array.
 */
fun parseJsonObject(s: String): JsonObject = LenientJson.parseToJsonElement(s).jsonObject

/** The primitive stored under [key], or null when absent, not a primitive, or JSON null. */
private fun JsonObject.prim(key: String): JsonPrimitive? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

/**
 * Content of a number primitive is its text, so a field holding 42 yields "42".
 */
fun JsonObject.getString(key: String): String = prim(key)?.content ?: throw IllegalArgumentException("missing field $key")

fun JsonObject.optString(key: String, def: String = ""): String = prim(key)?.content ?: def

/**
 * A value that does not fit Int, such as 3.5, is treated like a missing key and throws.
 */
fun JsonObject.getInt(key: String): Int = prim(key)?.intOrNull ?: throw IllegalArgumentException("missing int $key")

fun JsonObject.optInt(key: String, def: Int = 0): Int = prim(key)?.intOrNull ?: def

fun JsonObject.getLong(key: String): Long = prim(key)?.longOrNull ?: throw IllegalArgumentException("missing long $key")

fun JsonObject.optLong(key: String, def: Long = 0L): Long = prim(key)?.longOrNull ?: def

fun JsonObject.getDouble(key: String): Double = prim(key)?.doubleOrNull ?: throw IllegalArgumentException("missing double $key")

fun JsonObject.optDouble(key: String, def: Double = 0.0): Double = prim(key)?.doubleOrNull ?: def

fun JsonObject.getBoolean(key: String): Boolean = prim(key)?.booleanOrNull ?: throw IllegalArgumentException("missing boolean $key")

fun JsonObject.optBoolean(key: String, def: Boolean = false): Boolean = prim(key)?.booleanOrNull ?: def

/**
 * Returns null both when the key is absent and when it holds another kind of value, including JSON
 * null.
 */
fun JsonObject.optJsonObject(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.optJsonArray(key: String): JsonArray? = this[key] as? JsonArray

/**
 * True even when the value is JSON null, which the typed getters treat as missing.
 */
fun JsonObject.has(key: String): Boolean = containsKey(key)

/** Convert an arbitrary value into a JsonElement. */
fun jsonElementOf(v: Any?): JsonElement = when (v) {
    // Any unlisted type, such as a List, becomes a string primitive of its toString text, not a
    // JSON array.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}
