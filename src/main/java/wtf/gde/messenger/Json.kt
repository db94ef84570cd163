package wtf.gde.messenger

import org.json.JSONObject

// Field readers for server JSON: a missing key (or JSON null) reads as "", 0, false, null or an empty list.

fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k, "")
fun JSONObject.i(k: String): Int = optInt(k, 0)
fun JSONObject.l(k: String): Long = optLong(k, 0L)
fun JSONObject.o(k: String): JSONObject? = optJSONObject(k)
fun JSONObject.b(k: String): Boolean = optBoolean(k, false)

/** The objects of array k; entries that are not objects are skipped. */
fun JSONObject.list(k: String): List<JSONObject> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

/** The entries of array k as text. */
fun JSONObject.strs(k: String): List<String> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }
}

// The same readers in call form, s(obj, "k"); another JVM name keeps them apart from the extensions.
@JvmName("sOf") fun s(o: JSONObject, k: String): String = o.s(k)
@JvmName("iOf") fun i(o: JSONObject, k: String): Int = o.i(k)
@JvmName("lOf") fun l(o: JSONObject, k: String): Long = o.l(k)
@JvmName("oOf") fun o(o: JSONObject, k: String): JSONObject? = o.o(k)
@JvmName("bOf") fun b(o: JSONObject, k: String): Boolean = o.b(k)
@JvmName("listOf") fun list(o: JSONObject, k: String): List<JSONObject> = o.list(k)
@JvmName("strsOf") fun strs(o: JSONObject, k: String): List<String> = o.strs(k)

/** The "vac" (away) object of a profile as one line: its text, "" when there is none. */
fun vacText(v: JSONObject?): String = v?.s("text").orEmpty()
