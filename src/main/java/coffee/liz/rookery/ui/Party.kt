package coffee.liz.rookery.ui

/** The PB overlay's text, set by [AppModel.celebrate] and shown by [PbParty]. */
data class Party(val title: String, val detail: String)
