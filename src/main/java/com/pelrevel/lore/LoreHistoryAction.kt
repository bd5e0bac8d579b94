/*
 * Shows the 50 most recent depot history entries in a dialog. The click handler picks the first
 * root and runs the lore CLI in a cancellable background task, then hands the result back to the
 * UI thread for display.
 */
package com.pelrevel.lore

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages

/** History: show recent depot activity (lore history --oneline). */
class LoreHistoryAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val vcs = LoreVcs.getInstance(project) ?: return
        // Only the first root is queried, and a project with no roots does nothing.
        val root = rootsOf(project).firstOrNull() ?: return

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Pelrevel: History", true) {
            override fun run(indicator: ProgressIndicator) {
                val res = vcs.cli.run(root.path, "history", "50", "--oneline")
                // Dialogs must be shown on the event dispatch thread, so the result is posted
                // there.
                ApplicationManager.getApplication().invokeLater {
                    // Blank output on success becomes a placeholder, and a nonzero exit shows the
                    // trimmed stderr instead.
                    val out = if (res.ok) res.stdout.ifBlank { "(no history)" } else res.stderr.trim()
                    Messages.showMessageDialog(project, out.take(8000),
                        "Pelrevel: Recent History", Messages.getInformationIcon())
                }
            }
        })
    }
}
