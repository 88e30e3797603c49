/* Stand-in for the app runtime's UTSJSONObject: a JS object, keys from JSON plus a subclass's declared properties. */
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSJSONObject {

    internal val map = LinkedHashMap<String, Any?>()

    /** The key's value from JSON, else the declared property of that name, else null. */
    open fun get(key: String): Any? = if (map.containsKey(key)) map[key] else toMap()[key]

    /** Declared properties (from the class below UTSJSONObject down), then the keys from JSON. */
    internal fun toMap(): LinkedHashMap<String, Any?> {
        val classes = ArrayList<Class<*>>()
        var c: Class<*> = javaClass
        while (c != UTSJSONObject::class.java) {
            classes.add(0, c)
            c = c.superclass
        }
        val out = LinkedHashMap<String, Any?>()
        for (cls in classes) {
            for (f in cls.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.contains('$')) continue
                f.isAccessible = true
                out[f.name] = f.get(this)
            }
        }
        out.putAll(map)
        return out
    }
}
