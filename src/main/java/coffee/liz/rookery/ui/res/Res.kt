/*
 * Groups resource accessors under Res and its nested per-kind objects, and reads or locates files
 * by putting the package resource directory in front of a relative path.
 */
@file:OptIn(InternalResourceApi::class)

package coffee.liz.rookery.ui.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

private const val MD: String = "composeResources/coffee.liz.rookery.ui.res/"

public object Res {
    public object drawable

    public object string

    public object array

    public object plurals

    public object font

    /**
     * Suspends while reading; for example "drawable/penguin_sheet.png" reads the file under the
     * same prefix that the drawable declaration uses.
     */
    public suspend fun readBytes(path: String): ByteArray = readResourceBytes("${MD}$path")

    public fun getUri(path: String): String = getResourceUri("${MD}$path")
}
