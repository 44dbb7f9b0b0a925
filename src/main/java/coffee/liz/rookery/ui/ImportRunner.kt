package coffee.liz.rookery.ui

import coffee.liz.rookery.importer.Importer

/**
 * A resumable import operation.
 *
 * @constructor Creates a runner for a pending import.
 */
internal class ImportRunner(
    /**
     * Executes this import, returning a summary of results.
     */
    private val block: suspend () -> Importer.Summary,
) {
    /** Runs this import, returning the imported-result tally.*/
    suspend fun run(): Importer.Summary = block()
}
