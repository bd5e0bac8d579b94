package com.pelrevel.lore

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import java.io.File

class LoreContentRevision(
    private val vcs: LoreVcs, private val path: FilePath, private val root: String,
) : ContentRevision {
    override fun getFile(): FilePath = path
    /**
     * No revision number is provided; the content is the file's at the workspace's revision.
     */
    override fun getRevisionNumber(): VcsRevisionNumber = VcsRevisionNumber.NULL
    override fun getContent(): String? =
        LoreAnnotationProvider(vcs).contentAt(root, File(path.path).relativeTo(File(root)).invariantSeparatorsPath, null)
}
