/*
 * Serves a blame-style annotation of a file from data already gathered: the file's text lines, an
 * owners list that holds the LoreRev owning each line by index, the revs list, and a users map
 * from creator id to an address-like name. Every per-line query indexes owners with getOrNull, so
 * a line past the list gives null or an empty string instead of throwing. The revision, date and
 * author aspects and the tooltip share dateFmt and shortAuthor, so columns and hover text stay
 * consistent.
 */
package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.annotate.FileAnnotation
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect
import com.intellij.openapi.vcs.annotate.LineAnnotationAspectAdapter
import com.intellij.openapi.vcs.history.VcsFileRevision
import com.intellij.openapi.vcs.history.VcsRevisionNumber
import com.intellij.openapi.vfs.VirtualFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Per-line annotation model. Uses LineAnnotationAspects for revision/date/author line info,
 *  plus per-line revision numbers for gutter coloring. `owners` has one entry per line. */
class LoreFileAnnotation(project: Project, private val file: VirtualFile, private val lines: List<String>,
                         private val owners: List<LoreRev>, private val revs: List<LoreRev>, private val users: Map<String, String>) : FileAnnotation(project) {
    /**
     * Lines are joined with "\n" and no trailing newline, so the line count matches lines.size.
     */
    private val content = lines.joinToString("\n")
    /**
     * Year-month-day with a fixed US locale, used by both the date column and the tooltip.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun getAnnotatedContent(): String = content
    override fun getLineCount(): Int = lines.size
    override fun getFile(): VirtualFile = file
    /**
     * Taken from the first entry of revs; null when revs is empty.
     */
    override fun getCurrentRevision(): VcsRevisionNumber? = revs.firstOrNull()?.let { LoreRevisionNumber(it.revision, it.signature) }
    override fun getLineRevisionNumber(lineNumber: Int): VcsRevisionNumber? = owners.getOrNull(lineNumber)?.let { LoreRevisionNumber(it.revision, it.signature) }
    override fun getLineDate(lineNumber: Int): Date? = owners.getOrNull(lineNumber)?.date
    override fun getToolTip(lineNumber: Int): String? = tooltip(lineNumber)
    override fun getRevisions(): List<VcsFileRevision> = emptyList()

    @Suppress("OverridingDeprecatedMember")
    override fun getAuthorsMappingProvider(): FileAnnotation.AuthorsMappingProvider = FileAnnotation.AuthorsMappingProvider { revs.associate { revNum(it) to shortAuthor(it.creator) } }
    @Suppress("OverridingDeprecatedMember")
    override fun getRevisionsOrderProvider(): FileAnnotation.RevisionsOrderProvider = FileAnnotation.RevisionsOrderProvider { revs.map { listOf(revNum(it)) } }

    private val revisionAspect = object : LineAnnotationAspectAdapter("Rev", "Revision", true) {
        // A line with no owner shows just "r".
        override fun getValue(line: Int) = "r" + (owners.getOrNull(line)?.revision ?: "")
        override fun getTooltipText(line: Int) = tooltip(line)
        override fun showAffectedPaths(line: Int) { }
    }
    private val dateAspect = object : LineAnnotationAspectAdapter("Date", "Date", true) {
        override fun getValue(line: Int) = owners.getOrNull(line)?.date?.let { dateFmt.format(it) } ?: ""
        override fun showAffectedPaths(line: Int) { }
    }
    private val authorAspect = object : LineAnnotationAspectAdapter("Author", "Author", true) {
        override fun getValue(line: Int) = shortAuthor(owners.getOrNull(line)?.creator ?: "")
        override fun showAffectedPaths(line: Int) { }
    }

    override fun getAspects(): Array<LineAnnotationAspect> = arrayOf(revisionAspect, dateAspect, authorAspect)

    private fun revNum(r: LoreRev): VcsRevisionNumber = LoreRevisionNumber(r.revision, r.signature)
    /**
     * Uses the users entry first, else the id itself if it contains '@', and keeps the text before
     * '@'; otherwise returns the first eight characters, e.g. unknown "0123456789ab" gives
     * "01234567".
     */
    private fun shortAuthor(id: String): String {
        val e = users[id] ?: if ('@' in id) id else null
        return if (e != null) e.substringBefore('@') else id.take(8)
    }
    private fun tooltip(line: Int): String {
        // Missing owners give an empty tooltip, and a missing date shows as "?".
        val o = owners.getOrNull(line) ?: return ""
        val d = o.date?.let { dateFmt.format(it) } ?: "?"
        return "Revision r${o.revision} · ${shortAuthor(o.creator)} · $d"
    }
}
