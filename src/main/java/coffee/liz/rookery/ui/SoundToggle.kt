/*
 * A Boolean callback that forwards each call to the model's changeSound.
 */
package coffee.liz.rookery.ui

internal class SoundToggle(model: AppModel) : (Boolean) -> Unit by model::changeSound
