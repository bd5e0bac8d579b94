/*
 * Registers a custom IDE version-control system under the name "Pelrevel". Its change, edit-file,
 * check-in and annotation providers are each built once per instance and returned by the
 * overridden getters. Other code finds the instance through getInstance, which looks it up by name
 * in the project's VCS manager.
 */
package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.EditFileProvider
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsKey
import com.intellij.openapi.vcs.annotate.AnnotationProvider
import com.intellij.openapi.vcs.changes.ChangeProvider
import com.intellij.openapi.vcs.checkin.CheckinEnvironment
import com.intellij.openapi.vfs.VirtualFile

/**
 * The IDE-side custom VCS for Pelrevel Lore, backed by Lore-specific change, edit-file,
 * check-in and annotation providers.
 */
class LoreVcs(project: Project) : AbstractVcs(project, NAME) {

    val cli: LoreCli = LoreCli(project)

    /**
     * Property initializers run in declaration order, so cli is already set when these providers
     * receive this instance.
     */
    private val changeProvider = LoreChangeProvider(this)
    private val editFileProvider = LoreEditFileProvider(this)
    private val checkinEnvironment = LoreCheckinEnvironment(this)
    private val annotationProvider = LoreAnnotationProvider(this)

    override fun getDisplayName(): String = "Pelrevel Lore"

    override fun getChangeProvider(): ChangeProvider = changeProvider

    override fun getEditFileProvider(): EditFileProvider = editFileProvider

    override fun getCheckinEnvironment(): CheckinEnvironment = checkinEnvironment

    override fun getAnnotationProvider(): AnnotationProvider = annotationProvider

    /**
     * Yields null when the file lies under no registered VCS root.
     */
    fun rootFor(file: VirtualFile): String? =
        ProjectLevelVcsManager.getInstance(myProject).getVcsRootFor(file)?.path

    companion object {
        const val NAME = "Pelrevel"

        /**
         * A custom getter, so createKey runs on every read.
         */
        val key: VcsKey get() = createKey(NAME)

        /**
         * The safe cast yields null when no VCS has this name or it is not a LoreVcs.
         */
        fun getInstance(project: Project): LoreVcs? =
            ProjectLevelVcsManager.getInstance(project).findVcsByName(NAME) as? LoreVcs
    }
}
