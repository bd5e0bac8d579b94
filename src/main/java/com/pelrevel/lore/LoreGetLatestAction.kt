/*
 * Runs `sync` on every workspace root in a cancellable background task. A failed root gets an
 * error notice and skips its framework refresh. A successful root has its framework state
 * refreshed before read-only is enforced. The final refresh and the success notice run even if
 * some roots failed.
 */
package com.pelrevel.lore

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task

/** Get Latest: `lore sync` across all workspace roots (the pull-to-latest). */
class LoreGetLatestAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Without a LoreVcs instance the action does nothing.
        val vcs = LoreVcs.getInstance(project) ?: return
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Pelrevel: Get Latest", true) {
            override fun run(indicator: ProgressIndicator) {
                for (r in rootsOf(project)) {
                    indicator.text = "Syncing ${r.name}…"
                    val res = vcs.cli.run(r.path, "sync")
                    if (!res.ok) {
                        LoreNotifications.error(project, "Get Latest failed in ${r.name}: ${res.stderr.trim()}")
                        continue
                    }
                    // refresh framework-locked/read-only state after the tree moved
                    LoreFramework.getInstance(project).let {
                        it.refresh(r.path)
                        it.enforceReadOnly(r.path)
                    }
                }
                refreshAfter(project)
                LoreNotifications.info(project, "Pelrevel: workspace synced to latest.")
            }
        })
    }
}
