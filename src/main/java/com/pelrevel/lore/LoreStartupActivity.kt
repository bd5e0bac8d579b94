package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.LocalFileSystem

/**
 * On project open: refresh every Pelrevel root and re-lock the linked framework files
 * read-only, telling the user how many files were locked.
 */
class LoreStartupActivity : ProjectActivity {
    /**
     * Runs for every project open; returns early when the Pelrevel VCS is not registered, so
     * nothing is refreshed or locked.
     */
    override suspend fun execute(project: Project) {
        val vcs = LoreVcs.getInstance(project) ?: return
        val fw = LoreFramework.getInstance(project)
        var totalFlipped = 0
        // Refresh comes before enforceReadOnly on each root, so the lock works on the refreshed
        // state of that root.
        ProjectLevelVcsManager.getInstance(project).getRootsUnderVcs(vcs).forEach { root ->
            fw.refresh(root.path)
            totalFlipped += fw.enforceReadOnly(root.path)         // then lock the framework files
        }
        if (totalFlipped > 0) {
            // Only when some file changed mode is the file system refreshed, asynchronously, and
            // the user notified.
            LocalFileSystem.getInstance().refresh(true)
            LoreNotifications.info(
                project,
                "Pelrevel: locked $totalFlipped linked framework file(s) read-only " +
                    "(edit them in their source project).",
            )
        }
    }
}
