// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vcs.annotate

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.history.VcsFileRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vfs.VirtualFile
import java.util.Date

interface AnnotationProvider {
    fun annotate(file: VirtualFile): FileAnnotation
    fun annotate(file: VirtualFile, revision: VcsFileRevision?): FileAnnotation
    fun isAnnotationValid(rev: VcsFileRevision): Boolean
}

abstract class FileAnnotation(val project: Project) {
    abstract fun getAnnotatedContent(): String?
    abstract fun getLineCount(): Int
    abstract fun getFile(): VirtualFile?
    abstract fun getCurrentRevision(): VcsRevisionNumber?
    abstract fun getLineRevisionNumber(lineNumber: Int): VcsRevisionNumber?
    abstract fun getLineDate(lineNumber: Int): Date?
    abstract fun getToolTip(lineNumber: Int): String?
    abstract fun getRevisions(): List<VcsFileRevision>?
    abstract fun getAspects(): Array<LineAnnotationAspect>
    open fun getAuthorsMappingProvider(): AuthorsMappingProvider? = null
    open fun getRevisionsOrderProvider(): RevisionsOrderProvider? = null

    fun interface AuthorsMappingProvider {
        fun getAuthors(): Map<VcsRevisionNumber, String>
    }

    fun interface RevisionsOrderProvider {
        fun getOrderedRevisions(): List<List<VcsRevisionNumber>>
    }
}

interface LineAnnotationAspect {
    fun getValue(line: Int): String
    fun getTooltipText(line: Int): String?
}

abstract class LineAnnotationAspectAdapter(val id: String, val displayName: String, val showByDefault: Boolean) :
    LineAnnotationAspect {
    override fun getTooltipText(line: Int): String? = null
    abstract fun showAffectedPaths(line: Int)
}
