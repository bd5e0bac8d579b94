package com.pelrevel.lore

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber

class LoreContentRevision(
    private val vcs: LoreVcs, private val path: FilePath, private val root: String,
) : ContentRevision {
    override fun getFile(): FilePath = path
    /**
     * No revision number or content is provided, so this revision only identifies the file path.
     */
    override fun getRevisionNumber(): VcsRevisionNumber = VcsRevisionNumber.NULL
    override fun getContent(): String? = null
}
