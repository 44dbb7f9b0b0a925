package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Event

/**
 * Renders a scramble as an SVG preview image.
 *
 * @property model The program state; supplies the scrambler used for rendering.
 * @property event The event whose puzzle the scramble belongs to.
 * @property scramble The scramble string to render.
 */
internal class ScramblePreviewSvg(
    private val model: AppModel,
    private val event: Event,
    private val scramble: String,
) {
    /**
     * Renders `scramble` for `event` through the model's scrambler.
     *
     * @return The SVG markup depicting the scrambled puzzle, or null if there's nothing to draw.
     */
    operator fun invoke(): String? = model.scrambler.previewSvg(
        event,
        scramble,
    )
}
