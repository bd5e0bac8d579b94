package com.pelrevel.lore

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentHashMap

/**
 * The framework links of each workspace root (`lore link list`): linked framework content is kept
 * read-only here, and its changes are submitted to the framework repo.
 */
class LoreFramework(private val project: Project) {

    private val cli = LoreCli(project)

    /** Link paths (folders relative to the root) by workspace root. */
    private val links = ConcurrentHashMap<String, List<String>>()

    /** Reads [root]'s framework links again. */
    fun refresh(root: String) {
        // The root's whole list is replaced, so a link dropped from `lore link list` stops
        // counting here.
        links[root] = LoreFrameworkSubmit(project, cli).parseLinks(cli.run(root, "link", "list").stdout).map { it.linkPath }
    }

    /** The link paths known for [root], read once when none are known yet. */
    fun linkPaths(root: String): List<String> {
        // containsKey, not a null check: a root whose link list is empty counts as read, so it is
        // not asked again on every call.
        if (!links.containsKey(root)) refresh(root)
        return links[root].orEmpty()
    }

    /** Whether the absolute [path] lies inside one of [root]'s link paths. */
    fun isFramework(root: String, path: String): Boolean {
        // Example: root "C:\ws\" becomes "C:/ws", so the path "C:/ws/Conduit/core.txt" gives rel
        // "Conduit/core.txt". The "/" added in the check below keeps "/ws2/x" out of root "/ws".
        val rootNorm = File(root).absolutePath.replace('\\', '/').trimEnd('/')
        val p = File(path).absolutePath.replace('\\', '/')
        if (!p.startsWith("$rootNorm/")) return false
        val rel = p.substring(rootNorm.length + 1)
        // The "$it/" form keeps "Conduit2/x.txt" from matching the link "Conduit".
        return linkPaths(root).any { rel == it || rel.startsWith("$it/") }
    }

    /** Makes every file under [root]'s link paths read-only; returns how many were writable before. */
    fun enforceReadOnly(root: String): Int = linkPaths(root).sumOf { link ->
        File(root, link).walk().count { it.isFile && isWritable(it) && it.setReadOnly() }
    }

    /** The owner-write bit where the file system has POSIX permissions (root may write any file). */
    private fun isWritable(file: File): Boolean = try {
        PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.toPath())
    } catch (_: UnsupportedOperationException) {
        // Only where the file system has no POSIX permissions.
        file.canWrite()
    }

    companion object {
        fun getInstance(project: Project): LoreFramework = project.getService(LoreFramework::class.java)
    }
}
