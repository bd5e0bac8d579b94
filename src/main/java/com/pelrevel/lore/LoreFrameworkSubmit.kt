/*
 * Pushes a changelist's framework files to their framework repos. `submit` reads the remote URL
 * from the workspace config and the links from `lore link list`, which `parseLinks` turns into
 * `Link` records. It maps each file to its longest matching link and groups the files by repo. For
 * each repo it syncs or clones a cached workspace, copies the files in, then stages, commits and
 * pushes there. A failure in one repo is recorded and skips only that repo's remaining steps.
 */
package com.pelrevel.lore

import com.intellij.openapi.project.Project
import java.io.File

/**
 * Pushes the framework files in a changelist upstream.
 *
 * Clones the framework repo to a local cache (via the CLI), copies the updated files
 * there, then commits and pushes from that clone. Only the given framework files are
 * pushed, not the whole workspace.
 */
class LoreFrameworkSubmit(private val project: Project, private val cli: LoreCli) {

    /**
     * One link block: `linkPath` is relative to the workspace root, and `sourcePath` is the
     * matching folder inside the framework repo, which may be empty.
     */
    internal data class Link(val repoId: String, val linkPath: String, val sourcePath: String)

    /** Pushes [absFiles] (absolute paths, assumed framework files) upstream. Returns errors. */
    fun submit(root: String, absFiles: List<String>, message: String): List<String> {
        /**
         * Empty input returns no errors before any CLI call.
         */
        if (absFiles.isEmpty()) return emptyList()
        val remote = remoteUrl(root) ?: return listOf("Couldn't read this workspace's remote URL.")
        val links = parseLinks(cli.run(root, "link", "list").stdout)
        if (links.isEmpty()) return listOf("This workspace has no framework links.")

        /**
         * Forward slashes and no trailing slash, so the prefix test below also works for Windows
         * paths.
         */
        val rootNorm = File(root).absolutePath.replace('\\', '/').trimEnd('/')
        // Group the changelist's framework files by the framework repo their link targets.
        val byRepo = LinkedHashMap<String, MutableList<Pair<String, String>>>() // repoId -> (childRel, srcRel)
        for (abs in absFiles) {
            val p = File(abs).absolutePath.replace('\\', '/')
            // Files outside the root are skipped silently.
            if (!p.startsWith("$rootNorm/")) continue
            val rel = p.substring(rootNorm.length + 1)
            // With nested links "fw" and "fw/core", "fw/core/a.txt" matches both, and the longer
            // "fw/core" wins.
            val link = links.filter { rel == it.linkPath || rel.startsWith(it.linkPath + "/") }
                .maxByOrNull { it.linkPath.length } ?: continue
            val inner = rel.removePrefix(link.linkPath).trimStart('/')
            // Example: linkPath "fw", sourcePath "src", rel "fw/a/b.txt" gives inner "a/b.txt" and
            // dst "src/a/b.txt".
            val dst = if (link.sourcePath.isEmpty()) inner else "${link.sourcePath}/$inner"
            byRepo.getOrPut(link.repoId) { mutableListOf() }.add(rel to dst)
        }
        if (byRepo.isEmpty()) return listOf("None of those files are under a framework link.")

        val errors = mutableListOf<String>()
        for ((repoId, pairs) in byRepo) {
            val cache = frameworkCache(repoId)
            val url = remote.trimEnd('/') + "/" + repoId
            // A `.lore` folder means an earlier clone exists, so it is synced rather than cloned
            // again.
            if (File(cache, ".lore").isDirectory) {
                val s = cli.run(cache.absolutePath, "sync")
                if (!s.ok) { errors.add("Couldn't update the framework workspace: ${s.stderr.trim()}"); continue }
            } else {
                cache.parentFile?.mkdirs()
                // The clone runs with an empty working directory and targets the cache path
                // explicitly.
                val c = cli.run("", "--max-connections", "16", "--file-count-limit", "32", "clone", url, cache.absolutePath)
                if (!c.ok) { errors.add("Couldn't clone the framework repo: ${c.stderr.trim()}"); continue }
            }
            // Overwrite the framework workspace copies with the modified files, then commit + push.
            val rels = mutableListOf<String>()
            // The first failed copy stops this repo, and files already copied stay in the cache
            // unstaged.
            var copyFailed = false
            for ((childRel, srcRel) in pairs) {
                val src = File(root, childRel)
                val dst = File(cache, srcRel)
                dst.parentFile?.mkdirs()
                try { src.copyTo(dst, overwrite = true) }
                catch (e: Exception) { errors.add("Couldn't copy $childRel into the framework workspace: ${e.message}"); copyFailed = true; break }
                rels.add(srcRel)
            }
            if (copyFailed) continue
            // The targets file lists one repo-relative path per line.
            val targets = File.createTempFile("lore-fw-targets-", ".txt")
            targets.writeText(rels.joinToString("\n"))
            val st = cli.run(cache.absolutePath, "stage", "--targets", targets.absolutePath)
            // The file is deleted before the result is checked, so it is removed on failure too.
            targets.delete()
            if (!st.ok) { errors.add("Couldn't stage in the framework repo: ${st.stderr.trim()}"); continue }
            val cm = cli.run(cache.absolutePath, "commit", message)
            if (!cm.ok) { errors.add("Framework commit failed: ${cm.stderr.trim()}"); continue }
            val ps = cli.run(cache.absolutePath, "--max-connections", "16", "--file-count-limit", "32", "push")
            if (!ps.ok) { errors.add("Framework push failed: ${ps.stderr.trim()}"); continue }
            // One notice per repo that was pushed successfully.
            LoreNotifications.info(project, "Pushed ${rels.size} framework file(s) to the framework repo. Auto-propagation brings the change back into the games within ~2 min — run Get Latest then.")
        }
        return errors
    }

    /** The subset of [absFiles] that are framework files. */
    fun frameworkFiles(root: String, absFiles: List<String>): List<String> {
        val fw = LoreFramework.getInstance(project)
        return absFiles.filter { fw.isFramework(root, it) }
    }

    /**
     * Takes the first line starting with `remote_url`, keeps the text after '=' and strips quotes.
     * A missing file, a missing key or an empty value yields null.
     */
    private fun remoteUrl(root: String): String? = try {
        File(root, ".lore/config.toml").readLines()
            .firstOrNull { it.trimStart().startsWith("remote_url") }
            ?.substringAfter('=')?.trim()?.trim('"')
            ?.ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    /** Per-repo cache dir for the framework-workspace clone. */
    private fun frameworkCache(repoId: String): File {
        // Falls back to the JVM temp directory when LOCALAPPDATA is unset.
        val base = System.getenv("LOCALAPPDATA") ?: System.getProperty("java.io.tmpdir")
        return File(base, "Pelrevel/framework/$repoId")
    }

    /** Parses `lore link list` output. */
    internal fun parseLinks(out: String): List<Link> {
        val links = mutableListOf<Link>()
        var repo = ""; var lp = ""; var sp = ""
        fun flush() { if (repo.isNotEmpty() && lp.isNotEmpty()) links.add(Link(repo, lp, sp)) }
        fun clean(s: String) = s.substringBefore('(').trim().trim('/')
        for (line in out.lines()) {
            val t = line.trim()
            when {
                // "Link path:" also starts with "Link ", so it is excluded here.
                t.startsWith("Link ") && !t.startsWith("Link path") -> { flush(); repo = t.removePrefix("Link ").trim(); lp = ""; sp = "" }
                t.startsWith("Link path:") -> lp = clean(t.removePrefix("Link path:"))
                t.startsWith("Source path:") -> sp = clean(t.removePrefix("Source path:"))
            }
        }
        // Flushes the last block, which no following "Link" line would flush.
        flush()
        return links
    }
}
