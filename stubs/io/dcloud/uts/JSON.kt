/* Stand-in for the app runtime's JSON object and parseInt; JSON hands on to fastjson. */
package io.dcloud.uts

import com.alibaba.fastjson.JSON as FastJson

object JSON {

    /** Parses text; objects become UTSJSONObject and arrays UTSArray, at every depth. */
    @JvmStatic
    fun parse(text: String): Any? = fromFast(FastJson.parse(text))

    @JvmStatic
    fun parseObject(text: String): UTSJSONObject? = parse(text) as UTSJSONObject?

    /** Writes value as JSON; a UTSJSONObject writes its declared properties and its keys. */
    @JvmStatic
    fun stringify(value: Any?): String = FastJson.toJSONString(toFast(value))

    private fun fromFast(value: Any?): Any? = when (value) {
        is Map<*, *> -> UTSJSONObject().also { o -> value.forEach { (k, v) -> o.map[k.toString()] = fromFast(v) } }
        is List<*> -> UTSArray<Any?>().also { a -> value.forEach { a.add(fromFast(it)) } }
        else -> value
    }

    private fun toFast(value: Any?): Any? = when (value) {
        is UTSJSONObject -> value.toMap().mapValuesTo(LinkedHashMap()) { toFast(it.value) }
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to toFast(it.value) }
        is List<*> -> value.map { toFast(it) }
        else -> value
    }
}

/** JS parseInt: the leading integer of the text (after blanks and a sign), NaN when there is none. */
fun parseInt(text: String): Number {
    val digits = Regex("^\\s*[+-]?\\d+").find(text)?.value?.trim() ?: return Double.NaN
    val n = digits.toBigInteger()
    return if (n.bitLength() < 32) n.toInt() else n.toDouble()
}
