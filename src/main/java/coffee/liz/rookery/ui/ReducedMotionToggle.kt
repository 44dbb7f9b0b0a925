/*
 * A Boolean callback that forwards each call to the model's changeReducedMotion.
 */
package coffee.liz.rookery.ui

internal class ReducedMotionToggle(model: AppModel) : (Boolean) -> Unit by model::changeReducedMotion
