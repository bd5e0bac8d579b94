// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsKey
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vfs.VirtualFile

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?)

interface ChangeList

interface ChangeListManagerGate

fun interface ChangelistBuilder {
    fun processChange(change: Change, vcsKey: VcsKey)
}

interface ChangeProvider {
    fun getChanges(dirtyScope: VcsDirtyScope, builder: ChangelistBuilder, progress: ProgressIndicator, addGate: ChangeListManagerGate)
    fun isModifiedDocumentTrackingRequired(): Boolean
}

/** The file as it is on disk now. */
class CurrentContentRevision(private val path: FilePath) : ContentRevision {
    override fun getFile() = path
    override fun getRevisionNumber() = VcsRevisionNumber.NULL
    override fun getContent(): String? = path.ioFile.takeIf { it.isFile }?.readText()
}

class VcsDirtyScope(val affectedContentRoots: Collection<VirtualFile>)

/** The stand-in host lists changes anew on each request, so there is nothing to mark. */
class VcsDirtyScopeManager private constructor() {
    fun markEverythingDirty() {}

    companion object {
        private val instance = VcsDirtyScopeManager()
        fun getInstance(project: Project) = instance
    }
}
