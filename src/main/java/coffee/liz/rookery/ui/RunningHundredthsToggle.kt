/*
 * A Boolean callback that forwards each call to the model's changeRunningHundredths.
 */
package coffee.liz.rookery.ui

internal class RunningHundredthsToggle(model: AppModel) : (Boolean) -> Unit by model::changeRunningHundredths
