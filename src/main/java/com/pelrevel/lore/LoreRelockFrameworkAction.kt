package com.pelrevel.lore

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.LocalFileSystem

/**
 * Re-lock linked framework files read-only without re-linking. Refreshes the framework data for
 * each root and makes the locked paths read-only again.
 */
class LoreRelockFrameworkAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val roots = rootsOf(project)
        var total = 0
        for (root in roots) {
            // Framework data is refreshed first so the lock covers the current set of linked
            // paths, not a stale one.
            LoreFramework.getInstance(project).refresh(root.path)
            // Sums the files locked across every root for the single summary message.
            total += LoreFramework.getInstance(project).enforceReadOnly(root.path)
        }
        // Asynchronous refresh so the IDE picks up the changed writable flags.
        LocalFileSystem.getInstance().refresh(true)
        LoreNotifications.info(project, "Pelrevel: re-locked $total linked framework file(s) read-only.")
    }
}
