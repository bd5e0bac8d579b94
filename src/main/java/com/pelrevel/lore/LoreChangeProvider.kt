/*
 * Reports working-copy changes by running the lore CLI `status --scan` in each affected content
 * root and turning its A, M and D lines into IDE changes. Added files carry only the current
 * content, deleted files only a Lore revision, and modified files both. Lines that don't parse are
 * skipped.
 */
package com.pelrevel.lore

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManagerGate
import com.intellij.openapi.vcs.changes.ChangeProvider
import com.intellij.openapi.vcs.changes.ChangelistBuilder
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.VcsDirtyScope
import com.intellij.vcsUtil.VcsUtil
import java.io.File

class LoreChangeProvider(private val vcs: LoreVcs) : ChangeProvider {

    override fun isModifiedDocumentTrackingRequired(): Boolean = true

    override fun getChanges(
        dirtyScope: VcsDirtyScope,
        builder: ChangelistBuilder,
        progress: ProgressIndicator,
        addGate: ChangeListManagerGate,
    ) {
        for (root in dirtyScope.affectedContentRoots) {
            val res = vcs.cli.run(root.path, "status", "--scan")
            // A failed status run skips that root, so its changes go unreported on this pass.
            if (!res.ok) continue
            for (line in res.stdout.lines()) {
                val (status, rel) = parseStatusLine(line) ?: continue
                val ioFile = File(root.path, rel)
                val filePath = VcsUtil.getFilePath(ioFile, ioFile.isDirectory)
                val current = CurrentContentRevision(filePath)
                when (status) {
                    'A' -> builder.processChange(Change(null, current), LoreVcs.key)
                    'D' -> builder.processChange(
                        Change(LoreContentRevision(vcs, filePath, root.path), null),
                        LoreVcs.key,
                    )
                    'M' -> builder.processChange(
                        Change(LoreContentRevision(vcs, filePath, root.path), current),
                        LoreVcs.key,
                    )
                }
            }
        }
    }

    /** Parse "<status> <path>..." where status is A/M/D at column 0. */
    private fun parseStatusLine(line: String): Pair<Char, String>? {
        val t = line.trimStart()
        if (t.length < 3) return null
        val status = t[0]
        // For example, "M src/a.kt" yields ('M', "src/a.kt"), while "MM x" is rejected because the
        // second character is not a space.
        if ((status != 'A' && status != 'M' && status != 'D') || t[1] != ' ') return null
        // Dropping a trailing slash lets a directory entry map to the directory path itself.
        val rel = t.substring(2).trim().trimEnd('/')
        // Any path containing a colon is rejected, for example "C:/x".
        if (rel.isEmpty() || rel.contains(':')) return null
        return status to rel
    }
}
