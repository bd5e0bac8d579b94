// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Unlike the platform's, carries no timeout or cancel flag.
 */
class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)

class CapturingProcessHandler(private val commandLine: GeneralCommandLine) {
    /** Runs the process to its end and captures its output; past [timeoutInMilliseconds] it is killed. */
    fun runProcess(timeoutInMilliseconds: Int): ProcessOutput {
        val process = commandLine.createProcess()
        process.outputStream.close()
        val stdout = read(process.inputStream)
        val stderr = read(process.errorStream)
        if (!process.waitFor(timeoutInMilliseconds.toLong(), TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor()
        return ProcessOutput(stdout.get(), stderr.get(), process.exitValue())
    }

    private fun read(stream: InputStream) =
        CompletableFuture.supplyAsync { stream.readBytes().toString(commandLine.charset) }
}
