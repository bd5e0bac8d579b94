package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** Content roots under Lore control. */
internal fun rootsOf(project: Project): List<VirtualFile> {
    // With no Lore VCS instance for this project there are no roots, so callers get an empty list
    // rather than null.
    val vcs = LoreVcs.getInstance(project) ?: return emptyList()
    return ProjectLevelVcsManager.getInstance(project).getRootsUnderVcs(vcs).toList()
}

/** Refresh the vfs + mark everything dirty so the commit dialog recomputes its tree. */
internal fun refreshAfter(project: Project) {
    // The asynchronous refresh has to run before files are marked dirty, so the status scan can
    // see what the CLI wrote to disk.
    LocalFileSystem.getInstance().refresh(true)
    VcsDirtyScopeManager.getInstance(project).markEverythingDirty()
}
