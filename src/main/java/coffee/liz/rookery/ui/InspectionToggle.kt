/*
 * A Boolean callback that forwards each call to the model's changeInspection.
 */
package coffee.liz.rookery.ui

internal class InspectionToggle(model: AppModel) : (Boolean) -> Unit by model::changeInspection
