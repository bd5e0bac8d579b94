// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.annotate.AnnotationProvider
import com.intellij.openapi.vcs.changes.ChangeProvider
import com.intellij.openapi.vcs.checkin.CheckinEnvironment
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.WeakHashMap

abstract class AbstractVcs(protected val myProject: Project, val name: String) {
    val project: Project get() = myProject

    abstract fun getDisplayName(): String
    open fun getChangeProvider(): ChangeProvider? = null
    open fun getEditFileProvider(): EditFileProvider? = null
    open fun getCheckinEnvironment(): CheckinEnvironment? = null
    open fun getAnnotationProvider(): AnnotationProvider? = null

    companion object {
        fun createKey(name: String) = VcsKey(name)
    }
}

data class VcsKey(val name: String)

class VcsException(message: String) : Exception(message)

interface EditFileProvider {
    fun editFiles(files: Array<VirtualFile>)
    fun getRequestText(): String?
}

class FilePath(val ioFile: File, val isDirectory: Boolean) {
    val path: String get() = ioFile.absoluteFile.normalize().invariantSeparatorsPath
    val parentPath: FilePath? get() = ioFile.absoluteFile.parentFile?.let { FilePath(it, true) }
}

/** The project's VCS mapping: the roots that whoever opens the project maps to the VCS. */
class ProjectLevelVcsManager private constructor() {
    private var vcs: AbstractVcs? = null
    private val roots = mutableListOf<VirtualFile>()

    /**
     * The stub keeps a single VCS, unlike the platform's manager, which maps each directory to its
     * own VCS. Each call replaces that VCS and appends its roots, so roots passed with an earlier
     * VCS stay listed.
     */
    fun map(vcs: AbstractVcs, roots: List<VirtualFile>) {
        this.vcs = vcs
        this.roots += roots
    }

    fun findVcsByName(name: String): AbstractVcs? = vcs?.takeIf { it.name == name }

    fun getRootsUnderVcs(vcs: AbstractVcs): Array<VirtualFile> =
        if (vcs === this.vcs) roots.toTypedArray() else emptyArray()

    /** The innermost mapped root that holds [file]. */
    fun getVcsRootFor(file: VirtualFile): VirtualFile? =
        roots.filter { file.path == it.path || file.path.startsWith(it.path + "/") }.maxByOrNull { it.path.length }

    fun getVcsRootFor(file: FilePath): VirtualFile? = getVcsRootFor(VirtualFile(file.ioFile))

    companion object {
        private val managers = WeakHashMap<Project, ProjectLevelVcsManager>()
        fun getInstance(project: Project) = synchronized(managers) { managers.getOrPut(project) { ProjectLevelVcsManager() } }
    }
}
