/* Stand-ins for the app runtime's UTS base types: UTSObject, UTSArray, UTSCallback, JsonNotNull. */
package io.dcloud.uts

/** Base of the plug-in's option and result classes. */
open class UTSObject

/** A JS array. */
open class UTSArray<T> : ArrayList<T>()

/** A JS function handed to the plug-in. */
fun interface UTSCallback {
    fun invoke(vararg args: Any?)
}

/** Marks a field JS must always receive. */
annotation class JsonNotNull
