package coffee.liz.rookery.ui

/**
 * Delegation forwards each Boolean call straight to model.changeRunningHundredths.
 */
private class RunningHundredthsToggle(model: AppModel) : (Boolean) -> Unit by model::changeRunningHundredths
