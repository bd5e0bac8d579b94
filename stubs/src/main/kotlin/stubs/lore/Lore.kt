// Stands in for the Pelrevel Lore client and its server (neither can be had here). A server is a folder,
// a repository a folder in it holding each revision as a whole snapshot (<n>/) with its record
// (<n>.properties) and the locks (locks.properties); a workspace keeps its state in .lore/.
package stubs.lore

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import kotlin.system.exitProcess

class Fail(message: String) : Exception(message)

private val cwd = File("").absoluteFile
private val user = System.getenv("LORE_USER") ?: System.getProperty("user.name")

/** A path given on the command line: absolute, or relative to the current directory. */
private fun given(path: String) = File(path).let { if (it.isAbsolute) it else File(cwd, path) }.normalize()

private fun props(file: File) = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

private fun Properties.save(file: File) = file.outputStream().use { store(it, null) }

/** The files under [dir] by path relative to it with '/', passing over folders whose name starts with '.'. */
private fun files(dir: File): Map<String, File> =
    dir.walk().onEnter { it == dir || !it.name.startsWith(".") }.filter { it.isFile }
        .associateBy { it.relativeTo(dir).invariantSeparatorsPath }

private fun same(a: File?, b: File?) =
    if (a == null || b == null) a == b else a.readBytes().contentEquals(b.readBytes())

/** The paths whose content differs between two file maps, added and deleted ones included. */
private fun changed(a: Map<String, File>, b: Map<String, File>) = (a.keys + b.keys).filter { !same(a[it], b[it]) }

/** Writes [from]'s content to [to], or deletes [to] when [from] is null; a read-only [to] is replaced too. */
private fun put(from: File?, to: File) {
    to.delete()
    from?.copyTo(to)
}

class Repo(val dir: File) {
    fun revisions() = dir.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { it.name.toIntOrNull() }.sorted()
    fun newest() = revisions().lastOrNull() ?: 0
    fun tree(rev: Int) = File(dir, "$rev")
    fun record(rev: Int) = props(File(dir, "$rev.properties"))
    val locks = File(dir, "locks.properties")

    /** Makes [tree] revision newest + 1, and releases [user]'s locks on the paths it [changed]. */
    fun add(tree: File, message: String, changed: Set<String>) {
        val rev = newest() + 1
        if (tree.isDirectory) tree.copyRecursively(tree(rev)) else tree(rev).mkdirs()
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date())
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update("$rev\n$user\n$date\n$message\n".toByteArray())
        files(tree(rev)).toSortedMap().forEach { (path, file) -> digest.update(path.toByteArray()); digest.update(file.readBytes()) }
        Properties().apply {
            setProperty("signature", digest.digest().joinToString("") { "%02x".format(it) })
            setProperty("date", date)
            setProperty("creator", user)
            setProperty("message", message)
        }.save(File(dir, "$rev.properties"))
        val held = props(locks)
        changed.filter { held.getProperty(it) == user }.forEach { held.remove(it) }
        held.save(locks)
    }
}

class Workspace(val root: File) {
    private val dot = File(root, ".lore")
    private val config = File(dot, "config.toml").readLines()
    private fun conf(key: String) = config.firstOrNull { it.substringBefore('=').trim() == key }?.substringAfter('=')?.trim()?.trim('"')
    val repo = Repo(File(conf("remote_url") ?: throw Fail("no remote_url in .lore/config.toml"), conf("repo") ?: ""))
    private val revFile = File(dot, "revision")
    var rev: Int
        get() = revFile.readText().trim().toInt()
        set(value) = revFile.writeText("$value\n")
    private val stagedFile = File(dot, "staged")
    private val staged = stagedFile.takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }.orEmpty().toSortedSet()
    private fun saveStaged() = stagedFile.writeText(staged.joinToString("") { "$it\n" })
    private val commits = File(dot, "commits")
    private fun localCommits() = commits.listFiles().orEmpty().sortedBy { it.name.toInt() }

    private fun base() = files(repo.tree(rev))
    private fun working() = files(root)

    /** [path] relative to the workspace root, with '/'. */
    fun rel(path: String): String {
        val rel = given(path).relativeTo(root).invariantSeparatorsPath
        if (rel.startsWith("..")) throw Fail("$path is outside the workspace")
        return rel
    }

    fun status() {
        val base = base()
        val work = working()
        for (path in (base.keys + work.keys).sorted()) {
            when {
                path !in base -> println("A $path")
                path !in work -> println("D $path")
                !same(base[path], work[path]) -> println("M $path")
            }
        }
    }

    fun stage(paths: List<String>) {
        val base = base()
        for (path in paths.map(::rel)) {
            if (path !in base && !File(root, path).isFile) throw Fail("no such file: $path")
            staged += path
        }
        saveStaged()
    }

    fun commit(message: String) {
        if (staged.isEmpty()) throw Fail("nothing staged to commit")
        val pending = localCommits()
        val previous = pending.lastOrNull()?.let { File(it, "tree") } ?: repo.tree(rev)
        val commit = File(commits, "${pending.size + 1}")
        val tree = File(commit, "tree")
        if (previous.isDirectory) previous.copyRecursively(tree) else tree.mkdirs()
        for (path in staged) put(File(root, path).takeIf { it.isFile }, File(tree, path))
        File(commit, "message").writeText(message)
        staged.clear()
        saveStaged()
    }

    fun push() {
        val pending = localCommits()
        if (pending.isEmpty()) return
        if (repo.newest() != rev) throw Fail("the server has revisions that this workspace has not synced; sync first")
        for (commit in pending) {
            val tree = File(commit, "tree")
            repo.add(tree, File(commit, "message").readText(), changed(files(repo.tree(repo.newest())), files(tree)).toSet())
            commit.deleteRecursively()
        }
        rev = repo.newest()
    }

    fun sync() {
        val newest = repo.newest()
        val base = base()
        val latest = files(repo.tree(newest))
        val work = working()
        val changed = changed(base, latest)
        val conflicts = changed.filter { !same(base[it], work[it]) }
        if (conflicts.isNotEmpty()) throw Fail("local changes conflict with the server: ${conflicts.joinToString()}; nothing was changed")
        for (path in changed) put(latest[path], File(root, path))
        rev = newest
    }

    fun reset(path: String) {
        val target = rel(path)
        val base = base()
        val paths = (base.keys + working().keys + staged).filter { target.isEmpty() || it == target || it.startsWith("$target/") }
        if (paths.isEmpty()) throw Fail("nothing to reset at $path")
        for (p in paths) {
            base[p]?.let { put(it, File(root, p)) }
            staged -= p
        }
        saveStaged()
    }

    fun lock(path: String) {
        val p = rel(path)
        val held = props(repo.locks)
        val holder = held.getProperty(p)
        if (holder != null && holder != user) throw Fail("$p is locked by $holder")
        held.setProperty(p, user)
        held.save(repo.locks)
    }

    fun history(count: Int) {
        for (rev in repo.revisions().reversed().take(count)) {
            val record = repo.record(rev)
            println("r$rev ${record.getProperty("creator")} ${record.getProperty("message")}")
        }
    }

    /** The revisions that added or changed [path], newest first. */
    fun fileHistory(path: String) {
        val p = rel(path)
        var previous: File? = null
        val hits = mutableListOf<Int>()
        for (rev in repo.revisions()) {
            val file = File(repo.tree(rev), p).takeIf { it.isFile }
            if (file != null && !same(previous, file)) hits += rev
            previous = file
        }
        println(hits.reversed().joinToString("\n") { rev ->
            val record = repo.record(rev)
            "Revision: $rev\nSignature: ${record.getProperty("signature")}\n" +
                "Date: ${record.getProperty("date")}\nCreator: ${record.getProperty("creator")}\n"
        })
    }

    fun fileWrite(path: String, signature: String?, output: String) {
        val rev = if (signature == null) rev
            else repo.revisions().firstOrNull { repo.record(it).getProperty("signature") == signature } ?: throw Fail("no revision $signature")
        val file = File(repo.tree(rev), rel(path)).takeIf { it.isFile } ?: throw Fail("revision $rev doesn't hold $path")
        file.copyTo(given(output), overwrite = true)
    }

    fun linkList() {
        val links = File(dot, "links").takeIf { it.isFile }?.readLines().orEmpty().filter { it.isNotBlank() }
        for (line in links) {
            val (repoId, linkPath, sourcePath) = (line.split('\t') + listOf("", "")).take(3)
            println("Link $repoId\n  Link path: $linkPath\n  Source path: $sourcePath")
        }
    }

    companion object {
        /** The workspace that holds the current directory. */
        fun find(): Workspace = generateSequence(cwd) { it.parentFile }.firstOrNull { File(it, ".lore").isDirectory }
            ?.let(::Workspace) ?: throw Fail("not in a lore workspace")

        fun clone(url: String, dir: String) {
            val repoDir = given(url)
            if (!repoDir.isDirectory) throw Fail("no repository at $url")
            val root = given(dir)
            val dot = File(root, ".lore")
            if (dot.exists()) throw Fail("$dir is a workspace already")
            dot.mkdirs()
            File(dot, "config.toml").writeText("remote_url = \"${repoDir.parent}\"\nrepo = \"${repoDir.name}\"\n")
            val repo = Repo(repoDir)
            File(dot, "revision").writeText("${repo.newest()}\n")
            files(repo.tree(repo.newest())).forEach { (path, file) -> file.copyTo(File(root, path), overwrite = true) }
        }
    }
}

fun main(args: Array<String>) {
    var a = args.toList()
    while (a.firstOrNull() == "--max-connections" || a.firstOrNull() == "--file-count-limit") a = a.drop(2)
    fun arg(i: Int) = a.getOrNull(i) ?: throw Fail("missing argument: lore ${a.joinToString(" ")}")
    fun option(name: String) = a.indexOf(name).takeIf { it >= 0 }?.let { arg(it + 1) }
    try {
        when (arg(0)) {
            "clone" -> Workspace.clone(arg(1), arg(2))
            "status" -> Workspace.find().status()
            "stage" -> Workspace.find().stage(option("--targets")?.let { given(it).readLines().filter(String::isNotBlank) } ?: listOf(arg(1)))
            "commit" -> Workspace.find().commit(arg(1))
            "push" -> Workspace.find().push()
            "sync" -> Workspace.find().sync()
            "reset" -> Workspace.find().reset(arg(1))
            "lock" -> if (arg(1) == "acquire") Workspace.find().lock(arg(2)) else throw Fail("unknown command: lock ${arg(1)}")
            "history" -> Workspace.find().history(arg(1).toInt())
            "file" -> when (arg(1)) {
                "history" -> Workspace.find().fileHistory(arg(2))
                "write" -> Workspace.find().fileWrite(option("--path") ?: arg(2), option("--revision"), option("--output") ?: arg(3))
                else -> throw Fail("unknown command: file ${arg(1)}")
            }
            "link" -> if (arg(1) == "list") Workspace.find().linkList() else throw Fail("unknown command: link ${arg(1)}")
            else -> throw Fail("unknown command: ${arg(0)}")
        }
    } catch (e: Exception) {
        System.err.println("lore: ${e.message ?: e}")
        exitProcess(1)
    }
}
