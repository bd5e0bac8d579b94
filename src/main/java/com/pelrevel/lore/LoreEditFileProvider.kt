package com.pelrevel.lore

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vcs.EditFileProvider
import com.intellij.openapi.vfs.VirtualFile

/**
 * Called when the user edits a read-only working copy. For ordinary content, take the lock
 * (`lore lock acquire`) and stage the file. For framework content, make the file writable and
 * explain where it lands on Submit.
 */
class LoreEditFileProvider(private val vcs: LoreVcs) : EditFileProvider {
    override fun editFiles(files: Array<VirtualFile>) {
        val fw = LoreFramework.getInstance(vcs.project)
        for (f in files) {
            val dir = f.parent?.path ?: f.path
            // Falls back to the file's directory when no VCS root owns it, so the framework check
            // still gets a root string.
            val root = vcs.rootFor(f) ?: dir
            if (fw.isFramework(root, f.path)) {
                // Framework files are only made writable; no lock is taken and nothing is staged.
                ApplicationManager.getApplication().runWriteAction { try { f.isWritable = true } catch (_: Exception) {} }
                LoreNotifications.info(vcs.project, "“${f.name}” is framework content. Submitting it pushes to the framework repo and propagates back to the games (~2 min) — it does not commit to this game.")
                continue
            }
            // A refused lock leaves the file read-only and unstaged; the stage result is ignored.
            val lock = vcs.cli.run(dir, "lock", "acquire", f.path)
            if (!lock.ok) { LoreNotifications.error(vcs.project, "Couldn't lock “${f.name}”: ${lock.stderr.trim()}"); continue }
            vcs.cli.run(dir, "stage", f.path)
            ApplicationManager.getApplication().runWriteAction {
                try { f.isWritable = true } catch (_: Exception) {}
            }
        }
    }
    override fun getRequestText(): String? = null
}
