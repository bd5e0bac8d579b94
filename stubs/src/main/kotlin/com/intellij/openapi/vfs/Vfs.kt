// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/** A file on disk; writable means the owner-write permission bit (root may write any file). */
class VirtualFile(file: File) {
    private val file = file.absoluteFile.normalize()
    val path: String get() = file.invariantSeparatorsPath
    val name: String get() = file.name
    val parent: VirtualFile? get() = file.parentFile?.let(::VirtualFile)
    val isDirectory: Boolean get() = file.isDirectory

    var isWritable: Boolean
        get() = file.exists() && PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.toPath())
        set(value) { file.setWritable(value) }

    /**
     * Equal by path here. The platform keeps one instance per file instead.
     */
    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

class LocalFileSystem private constructor() {
    /** Files are read from disk on each use, so there is no cache to refresh. */
    fun refresh(asynchronous: Boolean) {}

    companion object {
        private val instance = LocalFileSystem()
        fun getInstance() = instance
    }
}
