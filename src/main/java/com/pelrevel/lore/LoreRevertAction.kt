/*
 * Discards local changes to the selected files after a yes/no confirmation. Each file is reset
 * through the lore CLI in a cancellable background task. Framework read-only locks are then
 * reapplied on every project root, and the view is refreshed.
 */
package com.pelrevel.lore

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages

/** Revert / Discard Changes: restore the depot version of the selected files (lore reset). */
class LoreRevertAction : AnAction() {

    override fun update(e: AnActionEvent) {
        val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)
        // The action is disabled when nothing is selected.
        e.presentation.isEnabled = !files.isNullOrEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val vcs = LoreVcs.getInstance(project) ?: return
        val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return

        val ok = Messages.showYesNoDialog(project,
            "Discard local changes to ${files.size} item(s) and restore the depot version?",
            "Pelrevel: Revert / Discard Changes", Messages.getWarningIcon())
        if (ok != Messages.YES) return

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Pelrevel: Revert", true) {
            override fun run(indicator: ProgressIndicator) {
                for (f in files) {
                    // If no root is found, the file's parent directory is used instead, and a file
                    // with neither is skipped silently.
                    val root = vcs.rootFor(f) ?: f.parent?.path ?: continue
                    val res = vcs.cli.run(root, "reset", f.path)
                    // A failure on one file is reported but does not stop the remaining files.
                    if (!res.ok) {
                        LoreNotifications.error(project, "Revert failed for ${f.name}: ${res.stderr.trim()}")
                    }
                }
                // Re-enforce the framework read-only locks, and refresh so the change is visible.
                for (r in rootsOf(project)) {
                    LoreFramework.getInstance(project).enforceReadOnly(r.path)
                }
                refreshAfter(project)
                // The count is the number selected, so it includes files that failed or were
                // skipped.
                LoreNotifications.info(project, "Pelrevel: reverted ${files.size} item(s) to the depot version.")
            }
        })
    }
}
