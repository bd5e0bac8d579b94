package com.pelrevel.lore

/** Result of one lore CLI invocation. */
data class LoreResult(val exitCode: Int, val stdout: String, val stderr: String) {
    /**
     * Success means exit code zero only; stderr content is not consulted.
     */
    val ok: Boolean get() = exitCode == 0
}
