package unnamed

import java.io.File
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

// Kotlin standard-library and kotlinx.coroutines functions under the names the handlers call them
// by, Java callers among them; each calls the function it stands for.

/** kotlin.text: trim and isBlank. */
object StringTrim {
    @JvmStatic fun trim(text: CharSequence): CharSequence = text.trim()
    @JvmStatic fun isBlank(text: CharSequence): Boolean = text.isBlank()
}

/** kotlin.collections.listOf(vararg). */
object ArrayToListConverter {
    @JvmStatic fun <T> listOf(elements: Array<out T>): List<T> = kotlin.collections.listOf(*elements)
}

/** kotlin.collections.joinToString; null arguments take the defaults named in the mask. */
object ListOps {
    @JvmStatic fun joinToString(
        items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?, @Suppress("UNUSED_PARAMETER") defaultsMask: Int,
    ): String = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}

/** kotlin.io: File.readText and File.writeText. */
object FileIo {
    @JvmStatic fun readText(file: File, charset: Charset): String = file.readText(charset)
    @JvmStatic fun writeText(file: File, text: String, charset: Charset) = file.writeText(text, charset)
}

/** kotlin.text.Charsets.UTF_8, the default charset of kotlin.io. */
object TextCharsets {
    @JvmField val DEFAULT: Charset = Charsets.UTF_8
    @JvmField val utf8: Charset = Charsets.UTF_8
}

/** kotlin.jvm.internal.Intrinsics.areEqual: null-safe equals. */
object Equality {
    @JvmStatic fun areEqual(first: Any?, second: Any?): Boolean = first == second
}

/** kotlin.collections.fill(0) over a byte array. */
object ByteArrays {
    fun wipe(bytes: ByteArray) = bytes.fill(0)
}

/** kotlin.collections.setOf(vararg). */
object ew {
    @JvmStatic fun <T> I(elements: Array<out T>): Set<T> = setOf(*elements)
}

/** kotlin.collections.takeLast. */
object o7 {
    @JvmStatic fun <T> V(list: List<T>, n: Int): List<T> = list.takeLast(n)
}

/** kotlin.io: File.extension, File.nameWithoutExtension, File.appendText, File.readLines. */
object qd {
    @JvmStatic fun L(file: File): String = file.extension
    @JvmStatic fun M(file: File): String = file.nameWithoutExtension
    @JvmStatic @Throws(java.io.IOException::class) fun I(file: File, text: String) = file.appendText(text)
    @JvmStatic @Throws(java.io.IOException::class) fun O(file: File): List<String> = file.readLines()
}

/** kotlin.text.toLongOrNull. */
object qx {
    @JvmStatic fun J(text: String): Long? = text.toLongOrNull()
}

/** kotlin.jvm.functions.Function0: a function returning a value. */
interface sf : () -> Any?

/** kotlin.Pair, with its two values in d and e. */
class sn(@JvmField val d: Any?, @JvmField val e: Any?)

/** kotlin.Pair as built by `to`, for MapFactory. */
typealias NamedValue = Pair<String, Any?>

/** kotlin.collections.mapOf(vararg pairs). */
object MapFactory {
    fun toMap(vararg pairs: NamedValue): Map<String, Any?> = mapOf(*pairs)
}

/** kotlin.enums.EnumEntries: an enum's constants as a list (EnumEntriesFactory builds it). */
class EnumEntryList(entries: List<Enum<*>>) : List<Enum<*>> by entries

/** kotlinx.coroutines.withContext. */
object CoroutineHelpers {
    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.withContext(context, block)
}

/** kotlinx.coroutines.Dispatchers.IO. */
object CoroutineContextHolder {
    val instance: CoroutineContext get() = Dispatchers.IO
}
