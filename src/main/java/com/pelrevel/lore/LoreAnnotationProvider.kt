package com.pelrevel.lore

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.annotate.AnnotationProvider
import com.intellij.openapi.vcs.annotate.FileAnnotation
import com.intellij.openapi.vcs.history.VcsFileRevision
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Annotate / blame. Strategy:
 *
 *  1. `lore file history` → revision records (most-recent-first): each has a user-facing
 *     Revision number, a content Signature, and a Date.
 *  2. For each revision, snapshot the file's content at that revision with `lore file write
 *     --revision <sig>`.
 *  3. Walk oldest → newest, diffing consecutive snapshots; each line is attributed to the
 *     revision that is the "current" owner of its line content (line-content tracking — so an
 *     edit inside a block doesn't steal the blame of unchanged lines in it).
 *
 * The diff is line-granular LCS, bounded for huge files.
 */
class LoreAnnotationProvider(private val vcs: LoreVcs) : AnnotationProvider {

    private val project: Project get() = vcs.project

    @Throws(VcsException::class)
    override fun annotate(file: VirtualFile): FileAnnotation = annotate(file, null)

    @Throws(VcsException::class)
    override fun annotate(file: VirtualFile, revision: VcsFileRevision?): FileAnnotation {
        val root = vcs.rootFor(file)
            ?: throw VcsException("File is not under a Pelrevel content root.")
        val rel = relativePath(root, file.path)
            ?: throw VcsException("Couldn't resolve the repo-relative path.")

        // For a past [revision], the revisions newer than it are dropped.
        val revs = fileHistory(root, rel).dropWhile { revision != null && it.revision != revision.revisionNumber.asString() }
        if (revs.isEmpty()) throw VcsException("No history for ${file.name} (is it committed yet?).")

        var prevLines: List<String>? = null
        var owners: List<LoreRev> = emptyList()
        var newestLines: List<String> = emptyList()

        // History comes most-recent-first, so it is reversed here. Each newer snapshot then
        // inherits owners from the one before it, and the last snapshot read decides the lines
        // that are shown.
        for (rev in revs.asReversed()) {                       // oldest → newest
            // A revision whose content can't be written out is skipped. The next revision is then
            // diffed against the last snapshot that was read.
            val content = contentAt(root, rel, rev.signature) ?: continue
            val lines = splitLines(content)
            owners = if (prevLines == null) lines.map { rev }
                     else attribute(prevLines, owners, lines, rev)
            prevLines = lines
            newestLines = lines
        }
        // This also fires when every revision read back as an empty file, not only when every read
        // failed.
        if (newestLines.isEmpty()) throw VcsException("Couldn't read revision content for blame.")

        return LoreFileAnnotation(project, file, newestLines, owners, revs, loadUsers())
    }

    /**
     * Best-effort map of lore user id → email, read from
     * %LOCALAPPDATA%\Persidera\users.json.
     */
    private fun loadUsers(): Map<String, String> {
        return try {
            val base = System.getenv("LOCALAPPDATA") ?: return emptyMap()
            val f = File(base, "Pelrevel/users.json")
            if (!f.exists()) return emptyMap()
            // The file is scanned with a regex, not parsed as JSON, so this only matches entries
            // where "id" comes directly before "email".
            val re = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"email\"\\s*:\\s*\"([^\"]+)\"")
            re.findAll(f.readText()).associate { it.groupValues[1] to it.groupValues[2] }
        } catch (_: Exception) { emptyMap() }
    }

    override fun isAnnotationValid(rev: VcsFileRevision): Boolean = true

    /** path relative to `root` (last segments), or null if not under root. */
    private fun relativePath(root: String, path: String): String? {
        val r = root.replace('\\', '/').trimEnd('/')
        val p = path.replace('\\', '/')
        // The check needs the trailing slash, so a root "/a/b" does not match "/a/bc/x". The root
        // path itself gives null.
        return if (p.startsWith("$r/")) p.substring(r.length + 1) else null
    }

    private fun fileHistory(root: String, rel: String): List<LoreRev> {
        val out = vcs.cli.run(root, "file", "history", rel)
        if (!out.ok) throw VcsException("lore file history failed: ${out.stderr.trim()}")
        val result = ArrayList<LoreRev>()
        var rev = ""; var sig = ""; var date: Date? = null; var creator = ""
        // A record without a Signature line is dropped, because there would be no revision to
        // write out.
        fun flush() { if (sig.isNotEmpty()) result.add(LoreRev(rev, sig, date, creator)) }
        for (line in out.stdout.lines()) {
            val t = line.trim()
            when {
                // Each "Revision:" line starts a new record, so every field is reset after the
                // previous record is flushed.
                t.startsWith("Revision") && t.contains(':') -> { flush(); rev = t.substringAfter(':').trim(); sig = ""; date = null; creator = "" }
                t.startsWith("Signature") && t.contains(':') -> sig = t.substringAfter(':').trim()
                t.startsWith("Date") && t.contains(':') -> date = parseDate(t.substringAfter(':').trim())
                t.startsWith("Creator") && t.contains(':') -> creator = t.substringAfter(':').trim()
            }
        }
        flush()
        return result
    }

    /** The file's content at the revision [sig], or at the workspace's revision when [sig] is null. */
    internal fun contentAt(root: String, rel: String, sig: String?): String? {
        // Only a unique name is wanted here. The file is deleted at once so that the check below
        // shows whether the CLI actually wrote output.
        val tmp = File.createTempFile("lore-blame-", ".tmp"); tmp.delete()
        try {
            val revision = if (sig == null) emptyArray() else arrayOf("--revision", sig)
            val out = vcs.cli.run(root, "file", "write", "--path", rel, *revision, "--output", tmp.absolutePath)
            return if (out.ok && tmp.exists()) tmp.readText() else null
        } finally {
            tmp.delete()
        }
    }

    private fun parseDate(s: String): Date? = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(s)
    } catch (_: Exception) { null }

    private fun splitLines(text: String): List<String> {
        // CRLF and lone CR both become LF, so a change in line endings alone does not move the
        // blame.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val parts = normalized.split('\n')
        // A trailing newline would leave an empty last element. Dropping it means "a\nb\n" gives 2
        // lines, not 3.
        return if (parts.isNotEmpty() && parts.last().isEmpty()) parts.dropLast(1) else parts
    }

    /**
     * Attribute each line of [cur] to [prevOwners] where the line's content is unchanged in
     * [prev] (LCS alignment), else to [rev].
     */
    private fun attribute(
        prev: List<String>, prevOwners: List<LoreRev>, cur: List<String>, rev: LoreRev,
    ): List<LoreRev> {
        val n = prev.size; val m = cur.size
        // The bound is n*m cells. For example, 3000 × 2000 lines needs about 6M ints, roughly 24
        // MB. Above that, blame for this step falls back to the newer revision.
        if (n.toLong() * m > 6_000_000L) return List(m) { rev } // too big — attribute every line to the newer rev

        // LCS DP matrix.
        val dp = Array(n + 1) { IntArray(m + 1) }
        // This fills in from the bottom right, so dp[i][j] holds the LCS length of prev[i..] and
        // cur[j..].
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            dp[i][j] = if (prev[i] == cur[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        val owners = MutableList(m) { rev }
        var i = 0; var j = 0
        while (i < n && j < m) {
            when {
                // An equal line keeps its earlier owner. When the DP ties, the walk drops a prev
                // line first, which keeps the cur line available for a later match.
                prev[i] == cur[j] -> { owners[j] = prevOwners.getOrElse(i) { rev }; i++; j++ }
                dp[i + 1][j] >= dp[i][j + 1] -> i++
                else -> j++
            }
        }
        return owners
    }
}
