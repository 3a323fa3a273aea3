/*
 * Stand-in for the uni-app x runtime (the host program that loads this plug-in), not the real one:
 * only the io.dcloud.uts members that the plug-in calls.
 */
package io.dcloud.uts

/** Base of the typed option and result objects; toString lists the fields for printing. */
open class UTSObject {
    override fun toString(): String {
        val fields = ArrayList<String>()
        var c: Class<*>? = javaClass
        while (c != null && c != UTSObject::class.java) {
            val own = c.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
            fields.addAll(0, own.map { it.isAccessible = true; "${it.name}=${it.get(this)}" })
            c = c.superclass
        }
        return "{" + fields.joinToString(", ") + "}"
    }
}

/** A JSON object: the values given to it by key, readable by key. */
open class UTSJSONObject : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) { values[key] = value }

    override fun toString(): String = if (values.isEmpty()) super.toString() else values.toString()
}

/** A JS function handed in by the page; invoked with the result. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

/** Marks a field that JSON must not leave null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** A JS array. */
class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    fun join(separator: String = ","): String = joinToString(separator)

    operator fun get(index: Number): T = get(index.toInt())

    companion object {
        fun <T> fromNative(items: Array<T>): UTSArray<T> {
            val out = UTSArray<T>()
            out.addAll(items)
            return out
        }
    }
}

/** A JS Map built from [key, value] pairs. */
class Map<K, V>(entries: UTSArray<out UTSArray<out Any?>>) {
    private val items = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (e in entries) items[e[0] as K] = e[1] as V
    }

    operator fun get(key: K): V? = items[key]
}

/** An array literal. */
fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** An object literal. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val o = UTSJSONObject()
    for ((k, v) in pairs) o[k] = v
    return o
}

/** JS comparison and ++ on numbers of any kind. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

private val timerHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 0

/** Runs the function every `ms` milliseconds on the main Looper; returns the id for clearInterval. */
fun setInterval(handler: () -> Unit, ms: Number): Number {
    val id = nextTimerId++
    val tick = object : Runnable {
        override fun run() {
            handler()
            if (timers[id] === this) timerHandler.postDelayed(this, ms.toLong())
        }
    }
    timers[id] = tick
    timerHandler.postDelayed(tick, ms.toLong())
    return id
}

fun clearInterval(id: Number) {
    timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}
