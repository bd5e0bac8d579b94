// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeList
import com.intellij.openapi.vfs.VirtualFile

interface CheckinEnvironment {
    fun getCheckinOperationName(): String
    fun commit(changes: List<Change>, commitMessage: String): List<VcsException>?
    fun scheduleUnversionedFilesForAddition(files: List<VirtualFile>): List<VcsException>?
    fun scheduleMissingFileForDeletion(files: List<FilePath>): List<VcsException>?
    fun getDefaultMessageFor(filesToCheckin: Array<FilePath>): String?
    fun isRefreshAfterCommitNeeded(): Boolean
    fun getHelpId(): String?
    fun keepChangeListAfterCommit(changeList: ChangeList): Boolean
}
