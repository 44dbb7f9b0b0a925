/*
 * Declares the penguin_sheet drawable as a lazily created resource and registers it, under its
 * bare name without the "drawable:" prefix, into whatever map the collector is given.
 */
@file:OptIn(InternalResourceApi::class)

package coffee.liz.rookery.ui.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix is joined with each item's relative path and matches the prefix Res uses for reads.
 */
private const val MD: String = "composeResources/coffee.liz.rookery.ui.res/"

private val penguin_sheetDelegate = lazy {
    DrawableResource(
        "drawable:penguin_sheet",
        setOf(ResourceItem(setOf(), "${MD}drawable/penguin_sheet.png", -1L, -1L)),
    )
}

public val Res.drawable.penguin_sheet: DrawableResource by penguin_sheetDelegate

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
    map.put("penguin_sheet", Res.drawable.penguin_sheet)
}
