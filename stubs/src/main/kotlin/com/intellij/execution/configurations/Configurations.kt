// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.execution.configurations

import java.io.File
import java.nio.charset.Charset

/**
 * createProcess fails with IOException, not the platform's ExecutionException.
 */
class GeneralCommandLine(private val exePath: String) {
    private val parameters = mutableListOf<String>()
    var workDirectory: File? = null
    var charset: Charset = Charsets.UTF_8
        private set

    fun addParameters(vararg parameters: String) = apply { this.parameters += parameters }

    fun withCharset(charset: Charset) = apply { this.charset = charset }

    /** Starts the process: the executable is found on PATH, and runs in [workDirectory] when set. */
    fun createProcess(): Process = ProcessBuilder(listOf(exePath) + parameters).directory(workDirectory).start()
}
