package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Retro-styled widget set: bevelled panels, bracket-link buttons, tabs, text fields and table cells.
 */

/**
 * The four-sided bevel that gives a flat rectangle a 3D face.
 *
 * A raised face has its light edge on top-left and its dark edge on bottom-right; a sunk face is
 * the reverse. Each side is a strip `1.dp` thick.
 */
fun Modifier.edge(p: Palette, sunk: Boolean): Modifier = this.drawBehind {
    // The strips lie inside the bounds and behind the content. Callers pad after edge so their
    // content clears the bevel.
    val w = 1.dp.toPx()
    val tl = if (sunk) p.borderDark else p.borderLight
    val br = if (sunk) p.borderLight else p.borderDark
    // Top and left are drawn before bottom and right. The dark-side colour therefore covers the
    // top-right and bottom-left corner pixels where the strips overlap.
    drawRect(tl, Offset.Zero, Size(size.width, w)) // top
    drawRect(tl, Offset.Zero, Size(w, size.height)) // left
    drawRect(br, Offset(0f, size.height - w), Size(size.width, w)) // bottom
    drawRect(br, Offset(size.width - w, 0f), Size(w, size.height)) // right
}

/**
 * Draws a dashed outline in [color] behind the content while [focused], without changing layout bounds.
 */
fun Modifier.focusRing(focused: Boolean, color: Color): Modifier =
    if (!focused) this
    else drawBehind {
        // A stroke is centred on the rectangle's edge, so half its width falls outside the bounds.
        // The dashes are 2dp on and 2dp off.
        drawRect(
            color = color,
            style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(2.dp.toPx(), 2.dp.toPx()),
                ),
            ),
        )
    }

/**
 * Draws a border of [c] around this modifier-wrapped area; `width` defaults to `1.dp`.
 */
fun Modifier.outline(c: Color, width: Dp = 1.dp): Modifier =
    this.border(width, c)

/**
 * A raised bevelled column whose children are spaced 2dp apart.
 */
@Composable
fun Table(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The bevel is at the outer bounds; the 3dp padding keeps children inside it.
    Column(
        modifier = modifier
            .edge(Rk.c, sunk = false)
            .padding(3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/**
 * A sunk bevelled column of content; [sunken] additionally fills it with the field colour.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    sunken: Boolean = false,
    padding: PaddingValues = PaddingValues(8.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The fill is applied before the bevel, so the bevel is drawn over it.
    Column(
        modifier = modifier
            .then(
                if (sunken) Modifier.background(Rk.c.field) else Modifier,
            )
            .edge(Rk.c, sunk = true)
            .padding(padding),
        content = content,
    )
}

/**
 * A titled region: a [Table] holding a centred heading bar above a sunk content column.
 */
@Composable
fun GroupBox(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Table(modifier) {
        Box(
            modifier = Modifier.fillMaxWidth().edge(Rk.c, sunk = true).padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(title, style = Rk.t.heading.copy(color = Rk.c.heading))
        }
        Column(
            modifier = Modifier.fillMaxWidth().edge(Rk.c, sunk = true).padding(8.dp),
            content = content,
        )
    }
}

/**
 * A link-style button drawn as `[label]`: brackets in dim ink around the label.
 *
 * The brackets and the label are separate spans of one [AnnotatedString], so the whole button is a
 * single text node. The label is dim when disabled, accent when selected, and otherwise an
 * underlined link that turns accent on hover. Keyboard focus draws a dashed ring.
 */
@Composable
fun RetroButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    description: String? = null,
    style: TextStyle? = null,
) {
    val p = Rk.c
    // The same source must survive recomposition, or hover and focus state would reset.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val focused by src.collectIsFocusedAsState()
    val base = style ?: Rk.t.body
    val annotated = buildAnnotatedString {
        // Three spans, one string, one text node.
        withStyle(SpanStyle(color = p.inkDim)) { append("[") }
        withStyle(
            when {
                // Disabled wins over selected, so a disabled selected button is still dim.
                !enabled -> SpanStyle(color = p.inkDim)
                selected -> SpanStyle(color = p.accent)
                else -> SpanStyle(
                    color = if (hovered) p.accent else p.link,
                    textDecoration = TextDecoration.Underline,
                )
            },
        ) { append(text) }
        withStyle(SpanStyle(color = p.inkDim)) { append("]") }
    }
    BasicText(
        annotated,
        modifier = modifier
            .focusRing(focused, p.accent)
            .clickable(
                interactionSource = src,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // Set only when given; otherwise the button's text serves as its label.
                if (description != null) contentDescription = description
                this.selected = selected
            }
            .padding(horizontal = 2.dp, vertical = 4.dp),
        style = base,
        maxLines = 1,
    )
}

/**
 * A wrapping row of [RetroButton] tabs separated by dim dots; the [selected] item is highlighted.
 * When [style] is provided the tab text uses it instead of the body style.
 */
@Composable
fun <T> Tabs(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
) {
    FlowRow(modifier, verticalArrangement = Arrangement.Center) {
        items.forEachIndexed { i, item ->
            if (i > 0) BasicText(" · ", modifier = Modifier.padding(vertical = 4.dp), style = (style ?: Rk.t.body).copy(color = Rk.c.inkDim))
            // Matching uses ==, so every item equal to selected is highlighted.
            RetroButton(label(item), { onSelect(item) }, selected = item == selected, style = style)
        }
    }
}

/**
 * A label in the body ink colour, ellipsized past [maxLines]. [color] and [style] override the
 * defaults.
 */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    style: TextStyle? = null,
    maxLines: Int = Int.MAX_VALUE,
) =
    BasicText(text, modifier, style = (style ?: Rk.t.body).copy(color = color ?: Rk.c.ink), overflow = TextOverflow.Ellipsis, maxLines = maxLines)

/** An annotated-text overload so callers can render per-span colours. */
@Composable
fun Label(text: AnnotatedString, modifier: Modifier = Modifier, style: TextStyle? = null) =
    BasicText(text, modifier, style = (style ?: Rk.t.body).copy(color = Rk.c.ink))

/**
 * Heading text in heading ink, at 1.2 times the heading font size.
 */
@Composable
fun Heading(text: String, modifier: Modifier = Modifier) =
    BasicText(
        text,
        modifier.padding(bottom = 4.dp),
        style = Rk.t.heading.copy(color = Rk.c.heading, fontSize = Rk.t.heading.fontSize * 1.2f),
    )

/**
 * A sunk text field with a placeholder shown while [value] is empty.
 *
 * [description] becomes the field's content description. When [onSubmit] is given, the IME action
 * is Done and triggers it.
 */
@Composable
fun RetroField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    style: TextStyle? = null,
    singleLine: Boolean = true,
    onSubmit: (() -> Unit)? = null,
    description: String? = null,
) {
    val p = Rk.c
    // The ink colour overrides any colour in a caller's style.
    val st = (style ?: Rk.t.body).copy(color = p.ink)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .background(p.field)
            .edge(p, sunk = true)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .semantics { if (description != null) contentDescription = description },
        textStyle = st,
        keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        singleLine = singleLine,
        cursorBrush = SolidColor(p.accent),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn first and the inner field on top, so the cursor shows
                // over it. It disappears as soon as value holds any character.
                if (value.isEmpty()) BasicText(placeholder, style = st.copy(color = p.inkDim))
                inner()
            }
        },
    )
}

/**
 * A masked, letters-only field whose text is forced to upper case.
 *
 * Every character is shown as [MASK_GLYPH] except a single newly typed one, which shows for
 * [REVEAL_MS] before it is masked again. Edits containing anything other than letters are ignored.
 */
@Composable
fun SecretField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
    onSubmit: (() -> Unit)? = null,
    description: String? = null,
) {
    val p = Rk.c
    val st = (style ?: Rk.t.mono).copy(color = p.ink)
    // Index of the character currently shown in the clear, or -1 when fully masked.
    var reveal by remember { mutableIntStateOf(-1) }
    val text = value.text
    // Revert the just-typed char to the mask after REVEAL_MS; restarts whenever the reveal index or
    // the text changes.
    LaunchedEffect(reveal, text) {
        // Setting reveal to -1 relaunches this effect with the new key, and that run does nothing.
        // A fresh reveal cancels the pending delay and starts a new 900 ms wait.
        if (reveal >= 0) {
            delay(REVEAL_MS)
            reveal = -1
        }
    }
    BasicTextField(
        value = value,
        onValueChange = { nv ->
            if (nv.text.all { it.isLetter() }) {
                // One character added: reveal the one before the caret. Any other text change hides
                // everything; a selection-only change keeps the current reveal.
                reveal = when (nv.text.length - value.text.length) {
                    // The caret sits just after the newly inserted character, so the revealed
                    // index is one less. For example, typing x between A and B puts the caret at 2
                    // and reveals index 1.
                    1 -> nv.selection.start - 1
                    else -> if (nv.text != value.text) -1 else reveal
                }
                // Only the upper-cased text goes to the caller, so the next edit is measured
                // against upper-case text.
                onValueChange(nv.copy(text = nv.text.uppercase()))
            }
        },
        modifier = modifier
            .background(p.field)
            .edge(p, sunk = true)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .semantics { if (description != null) contentDescription = description },
        textStyle = st,
        keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        singleLine = true,
        cursorBrush = SolidColor(p.accent),
        visualTransformation = VisualTransformation { transformed ->
            val s = transformed.text
            // Each character maps to exactly one output character, so the masked text has the same
            // length and the identity offset mapping stays valid. A reveal index outside the text
            // masks everything.
            val masked = s.mapIndexed { i, c -> if (i == reveal) c else MASK_GLYPH }.joinToString("")
            TransformedText(
                AnnotatedString(masked),
                OffsetMapping.Identity,
            )
        },
    )
}

/**
 * A single character, so masking keeps the text length unchanged.
 */
private const val MASK_GLYPH = '\u2022'
/**
 * Milliseconds a newly typed character stays readable.
 */
private const val REVEAL_MS = 900L

/** A bracket-link toggle: `[x] label` / `[ ] label` in mono. */
@Composable
fun Checkbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val p = Rk.c
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Row(
        modifier
            .focusRing(focused, p.accent)
            .clickable(interactionSource = src, indication = null, role = Role.Checkbox) { onChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mono keeps "[x] " and "[ ] " the same width, so the label does not shift when toggled.
        BasicText(if (checked) "[x] " else "[ ] ", style = Rk.t.mono.copy(color = if (checked) p.accent else p.inkDim))
        Label(label)
    }
}

/** Column-header cell: heading ink, bold label, in a bevel. */
@Composable
fun RowScope.HeaderCell(text: String, weight: Float, modifier: Modifier = Modifier) {
    // The end padding is outside the bevel, which leaves a 2dp gap between neighbouring cells.
    Box(
        modifier
            .weight(weight)
            .padding(end = 2.dp)
            .edge(Rk.c, sunk = true)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = Rk.t.label.copy(color = Rk.c.heading, fontWeight = FontWeight.Bold), maxLines = 1)
    }
}

/**
 * Data cell: mono, bevelled, single line. Right-aligned with the default style; left-aligned when
 * a [style] is given.
 */
@Composable
fun RowScope.Cell(
    text: String,
    weight: Float,
    color: Color? = null,
    style: TextStyle? = null,
    modifier: Modifier = Modifier,
) =
    Box(
        modifier
            .weight(weight)
            .padding(top = 2.dp, end = 2.dp)
            .edge(Rk.c, sunk = true)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        // The full width gives the text room for TextAlign to act; without it, End and Start would
        // look the same.
        BasicText(
            text,
            modifier = Modifier.fillMaxWidth(),
            // Right-align the default (no-style) cell; a caller-supplied style is left-aligned.
            style = (style ?: Rk.t.mono).copy(
                color = color ?: Rk.c.ink,
                textAlign = if (style == null) TextAlign.End else TextAlign.Start,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

/** A separator line — sunk, like a groove carved into the window. */
@Composable
fun Hr(modifier: Modifier = Modifier) = Box(
    modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp)
        .height(2.dp)
        .edge(Rk.c, sunk = true),
)

@Composable
fun Gap(h: Dp = 8.dp) = Spacer(Modifier.height(h))
