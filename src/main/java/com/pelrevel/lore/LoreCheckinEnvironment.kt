package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.vcs.checkin.CheckinEnvironment
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files

class LoreCheckinEnvironment(private val vcs: LoreVcs) : CheckinEnvironment {

    override fun getCheckinOperationName(): String = "Submit"

    override fun commit(changes: List<Change>, commitMessage: String): List<VcsException> {
        val fw = LoreFramework.getInstance(vcs.project)
        val errors = mutableListOf<VcsException>()
        val manager = ProjectLevelVcsManager.getInstance(vcs.project)
        val roots = manager.getRootsUnderVcs(vcs).map { it.path }
        // A change is kept by its after-revision path, or by its before-revision path for a
        // deletion, which has no current file.
        val changedPaths = changes.mapNotNull { (it.afterRevision ?: it.beforeRevision)?.file }
        for (root in roots) {
            fw.linkPaths(root)
            // Each root handles only the files that getVcsRootFor maps to it; a file mapped to no
            // listed root is never submitted.
            val paths = changedPaths.filter { manager.getVcsRootFor(it)?.path == root }
            // Framework files go their own way, and the sync, stage, commit and push steps below
            // apply only to the rest.
            val (frameworkFiles, gameFiles) = paths.partition { fw.isFramework(root, it.path) }
            // Framework files are submitted separately through LoreFrameworkSubmit.
            if (frameworkFiles.isNotEmpty()) {
                val submit = LoreFrameworkSubmit(vcs.project, vcs.cli)
                errors.addAll(submit.submit(root, frameworkFiles.map { it.path }, commitMessage).map { VcsException(it) })
            }
            if (gameFiles.isEmpty()) continue
            // Sync to latest first; if that fails, stop before staging anything for this root.
            val sync = vcs.cli.run(root, "sync")
            if (!sync.ok) {
                errors += VcsException("Submit stopped: couldn't sync to the latest revision first. " +
                    "If a file you changed also changed on the server, get latest and resolve it, then submit again. " +
                    "(${sync.stderr.trim()})"); continue
            }
            // The file list is passed through a temp file rather than as arguments, so a long
            // selection is not limited by command-line length.
            val targets: File = Files.createTempFile("lore-targets-", ".txt").toFile()
            targets.writeText(gameFiles.joinToString("\n") { it.path })
            val stage = vcs.cli.run(root, "stage", "--targets", targets.absolutePath)
            // The temp file is removed before the result is checked, so it does not outlive a
            // failed stage.
            targets.delete()
            // A failed stage skips the commit and push for this root.
            if (!stage.ok) { errors += VcsException("stage: ${stage.stderr.trim()}"); continue }
            val commit = vcs.cli.run(root, "commit", commitMessage)
            // After a failed commit the push is skipped and the loop moves to the next root, so
            // one root's failure doesn't block the others.
            if (!commit.ok) { errors += VcsException("commit failed: ${commit.stderr.trim()}"); continue }
            val push = vcs.cli.run(root, "push")
            if (!push.ok) errors += VcsException("push failed: ${push.stderr.trim()}")
        }
        return errors
    }

    override fun scheduleUnversionedFilesForAddition(files: List<VirtualFile>): List<VcsException> {
        // Runs stage from the file's parent directory; each failed stage comes back as an error.
        val errors = mutableListOf<VcsException>()
        for (f in files) vcs.cli.run(f.parent?.path ?: f.path, "stage", f.path).let { if (!it.ok) errors += VcsException("stage: ${it.stderr.trim()}") }
        return errors
    }

    override fun scheduleMissingFileForDeletion(files: List<FilePath>): List<VcsException> {
        // A missing file is staged the same way as an added one, and a failure is likewise
        // reported.
        val errors = mutableListOf<VcsException>()
        for (f in files) vcs.cli.run(f.parentPath?.path ?: f.path, "stage", f.path).let { if (!it.ok) errors += VcsException("stage: ${it.stderr.trim()}") }
        return errors
    }

    override fun getDefaultMessageFor(filesToCheckin: Array<FilePath>): String? = null
    override fun isRefreshAfterCommitNeeded(): Boolean = true
    override fun getHelpId(): String? = null
    override fun keepChangeListAfterCommit(changeList: ChangeList): Boolean = false
}
