package com.pelrevel.lore

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

/**
 * Warning at the top of the code editor when the open file is in the shared Conduit framework:
 * submitting it pushes to the framework repo and propagates to every game, not just this one.
 */
class LoreFrameworkBanner : EditorNotificationProvider {
    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?> {
        val vcs = LoreVcs.getInstance(project)
        val root = vcs?.rootFor(file)
        // This is decided once per call, outside the returned function, so every editor for the
        // file gets the same answer. A file with no VCS root is never treated as framework.
        val isFw = if (root != null) LoreFramework.getInstance(project).isFramework(root, file.path) else false
        // Returning null from the function means no banner is shown.
        return Function { _ ->
            if (!isFw) null
            else EditorNotificationPanel(EditorNotificationPanel.Status.Warning).apply {
                text = "⚠ Framework file (Conduit) — shared by ALL games. It's read-only until you edit it; submitting pushes to the framework repo and propagates to every game (~2 min), not just this one."
            }
        }
    }
}
