/*
 * Exposes name-keyed maps of each generated resource kind as read-only extension properties on
 * Res. Each map is built on first access through a private lazy delegate. Only the drawable map is
 * filled, by calling the drawable collector; the string, string array, plural and font maps stay
 * empty here.
 */
@file:OptIn(InternalResourceApi::class)

package coffee.liz.rookery.ui.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The collector fills this new map once, on first read, and later reads reuse the same instance.
 */
private val allDrawableResourcesDelegate = lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
    }
}

public val Res.allDrawableResources: Map<String, DrawableResource> by
    allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { mutableMapOf<String, StringResource>() }

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy {
    mutableMapOf<String, StringArrayResource>()
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
    allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy {
    mutableMapOf<String, PluralStringResource>()
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
