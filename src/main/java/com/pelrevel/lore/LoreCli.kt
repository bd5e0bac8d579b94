/*
 * Runs the configured lore binary with the given arguments and wraps its exit code, stdout and
 * stderr in a LoreResult. Any exception thrown while running it also becomes a LoreResult, so
 * callers only ever check the result.
 */
package com.pelrevel.lore

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.project.Project
import java.nio.charset.StandardCharsets

/** Thin wrapper around the `lore` binary. Ops shell out with [workDir] as cwd when it is non-empty. */
class LoreCli(private val project: Project) {

    /**
     * This is a getter, so every run reads the binary from settings again and a changed setting
     * applies to the next run.
     */
    private val settings get() = LoreSettings.getInstance(project)

    fun run(workDir: String, vararg args: String): LoreResult {
        val cmd = GeneralCommandLine(settings.loreBinary)
            .addParameters(*args)
            .withCharset(StandardCharsets.UTF_8)
        if (workDir.isNotEmpty()) cmd.workDirectory = java.io.File(workDir)
        return try {
            val out = CapturingProcessHandler(cmd).runProcess(TIMEOUT_MS)
            LoreResult(out.exitCode, out.stdout, out.stderr)
        } catch (e: Exception) {
            LoreResult(-1, "", e.message ?: "failed to run lore")
        }
    }

    companion object { private const val TIMEOUT_MS = 120_000 }
}
