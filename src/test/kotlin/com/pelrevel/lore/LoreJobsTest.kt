/*
 * Runs the plugin end to end: each test clones a scratch game workspace from a lore server folder
 * under the temp directory, opens it in the stubbed IDE, and drives IDE commands and actions whose
 * messages the host collects in `output`. The `lore` helper runs the lore executable directly,
 * both to set up depot state and to check what the plugin did, and it fails the test when the exit
 * status differs from `ok`. `answers` feeds yes/no dialogs in queue order. `script` writes a fake
 * lore binary for tests of output parsing and failure paths.
 */
package com.pelrevel.lore

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.history.VcsFileRevision
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ide.Host
import stubs.ide.Ide
import stubs.ide.PluginXml
import stubs.ide.openProject
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties
import javax.swing.JTextField

/** Each job as the stand-in IDE starts it from plugin.xml, on workspaces of the stand-in lore. */
class LoreJobsTest {
    @TempDir
    lateinit var tmp: File
    /**
     * The path is resolved against the working directory, so the tests find the binary only when
     * they run from the folder that holds stubs/lore.
     */
    private val lore = File("stubs/lore").absolutePath
    private val output = mutableListOf<String>()
    private val answers = ArrayDeque<Boolean>()
    /**
     * Every message the plugin shows through the host lands in `output`, in order, so a test can
     * compare it with a list.
     */
    private val host = object : Host() {
        override fun say(text: String) { output += text }
        // Each dialog takes the next queued answer; with no answer queued, removeFirst throws
        // NoSuchElementException and the test fails.
        override fun yesNo(question: String) = answers.removeFirst()
    }
    private lateinit var project: Project
    private lateinit var ws: File
    /**
     * A getter rather than a field, so it follows the `ws` that each setUp assigns.
     */
    private val core get() = File(ws, "Conduit/core.txt")

    /** A game workspace with three files submitted by alice, Conduit/ linked to the framework repo. */
    @BeforeEach
    fun setUp() {
        // The plugin's framework clone cache is placed under this test's own temp folder; the
        // companion init below keeps other temp files from following it.
        System.setProperty("java.io.tmpdir", File(tmp, "tmp").apply { mkdirs() }.path)
        // Empty repo folders; clone paths "server/game" and "server/conduit" resolve against
        // `tmp`.
        File(tmp, "server/game").mkdirs()
        File(tmp, "server/conduit").mkdirs()
        ws = clone("ws")
        submit(ws, "alice", "first", "a.txt" to "one\ntwo\nthree\n", "b.txt" to "bee\n", "Conduit/core.txt" to "core\n")
        // Each line gives a repo under server/, the link path in the workspace and the path in
        // that repo, tab-separated. For example, Conduit/core.txt lands at src/Conduit/core.txt in
        // server/conduit, as the framework submit test checks.
        File(ws, ".lore/links").writeText("conduit\tConduit\tsrc/Conduit\n")
    }

    /**
     * LORE_USER names the committing user, and stderr is merged into the returned text.
     */
    private fun lore(dir: File, vararg args: String, user: String = "alice", ok: Boolean = true): String {
        val process = ProcessBuilder(lore, *args).directory(dir).redirectErrorStream(true)
            .apply { environment()["LORE_USER"] = user }.start()
        val out = process.inputStream.readBytes().decodeToString()
        // The output is the failure message, so a wrong exit status shows what lore printed.
        assertEquals(ok, process.waitFor() == 0, out)
        return out
    }

    private fun clone(name: String, repo: String = "game") = File(tmp, name).also { lore(tmp, "clone", "server/$repo", name) }

    private fun submit(dir: File, user: String, message: String, vararg files: Pair<String, String>) {
        for ((path, text) in files) {
            // Writable first, since opening a project makes framework files read-only and a later
            // write would fail.
            File(dir, path).apply { parentFile.mkdirs(); setWritable(true); writeText(text) }
            lore(dir, "stage", path, user = user)
        }
        lore(dir, "commit", message, user = user)
        lore(dir, "push", user = user)
    }

    /** Opens [dir] in the stand-in IDE; the plugin's lore binary is [binary] until its settings say otherwise. */
    private fun open(dir: File = ws, binary: String = lore): Ide {
        val settings = File(dir, ".idea/pelrevel-lore.xml")
        // Written only when absent, so settings saved by an earlier project close win over
        // [binary] on reopening.
        if (!settings.exists()) {
            settings.parentFile.mkdirs()
            settings.outputStream().use { Properties().apply { setProperty("loreBinary", binary) }.storeToXML(it, null) }
        }
        // Kept in `project` for tests that reach services or close the project.
        project = openProject(dir, host = host)
        return Ide(project)
    }

    private fun Ide.say(command: String): List<String> {
        // Only the lines said during this command are returned, by slicing `output` from its size
        // before the run.
        val from = output.size
        run(command)
        return output.drop(from)
    }

    companion object {
        init {
            // Temp files keep the JVM's first java.io.tmpdir; only the framework clone cache follows each test's.
            File.createTempFile("lore-", null).delete()
            // java.io.File and java.nio.file.Files each keep their own copy of the directory, so
            // both are primed.
            Files.delete(Files.createTempFile("lore-", null))
        }
    }

    /**
     * Works only on POSIX file systems; elsewhere getPosixFilePermissions throws
     * UnsupportedOperationException.
     */
    private fun writable(file: File) = PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.toPath())

    /**
     * Every call overwrites the same tmp/fake-lore, so each test uses one fake at a time.
     */
    private fun script(body: String) = File(tmp, "fake-lore").apply { writeText("#!/bin/sh\n$body\n"); setExecutable(true) }.path

    @Test
    fun `local changes list an added, a changed and a deleted file`() {
        File(ws, "a.txt").appendText("four\n")
        File(ws, "b.txt").delete()
        File(ws, "c.txt").writeText("see\n")
        val ide = open()
        assertEquals("Pelrevel Lore", LoreVcs.getInstance(project)!!.getDisplayName())
        assertEquals(listOf("M a.txt", "D b.txt", "A c.txt"), ide.say("changes"))
    }

    @Test
    fun `the change list passes over status lines that are not a status letter and a path`() {
        // Leading blanks are dropped, so "  D gone.txt" is kept. An unknown letter, a lone letter,
        // a letter with no space after it, a summary line and "M c:/x.txt" are passed over.
        val fake = script("printf 'A ok.txt\\nX other.txt\\nM\\nsummary: 2 files\\nMx.txt\\nM c:/x.txt\\n  D gone.txt\\n'")
        assertEquals(listOf("A ok.txt", "D gone.txt"), open(binary = fake).say("changes"))
    }

    @Test
    fun `submit syncs, stages, commits and pushes a change and a deletion, and stops when the sync or the stage fails`() {
        File(ws, "a.txt").appendText("four\n")
        File(ws, "b.txt").delete()
        val ide = open()
        assertEquals(listOf("submitted"), ide.say("commit add four"))
        // The author is matched loosely because the plugin runs lore without the LORE_USER that
        // this helper sets.
        assertTrue(lore(ws, "history", "1", "--oneline").trim().matches(Regex("r2 \\S+ add four")))
        assertFalse(File(clone("check"), "b.txt").exists())
        submit(clone("other"), "bob", "bob's", "b.txt" to "bob\n")
        File(ws, "b.txt").writeText("mine\n")
        // Bob's r3 changed b.txt, which this workspace deleted and then rewrote, so the sync step
        // stops the submit and no new revision is made.
        assertTrue(ide.say("commit mine").single().startsWith("error: Submit stopped"))
        assertEquals("r3 bob bob's", lore(ws, "history", "1", "--oneline").trim())
        // The fake reports one change, fails on stage, and leaves a marker file if commit ever
        // runs.
        val fake = script("case \"$1\" in status) echo 'M a.txt';; stage) exit 1;; commit) touch committed;; esac")
        val fakeWs = File(tmp, "fake").apply { mkdirs() }
        // The message is the failing step's name followed by its output, which this fake leaves
        // empty.
        assertEquals(listOf("error: stage: "), open(fakeWs, fake).say("commit x"))
        // No marker file proves that the commit step was never reached after the stage failed.
        assertFalse(File(fakeWs, "committed").exists())
    }

    @Test
    fun `submit of a framework file lands in the framework repo at the link's source path`() {
        val ide = open()
        // Opening the project made core.txt read-only, so it is made writable before the change.
        core.setWritable(true)
        core.writeText("core 2\n")
        val out = ide.say("commit framework fix")
        assertTrue(out[0].startsWith("[INFORMATION] Pushed 1 framework file(s)"), out.toString())
        assertEquals("core 2\n", File(clone("check", "conduit"), "src/Conduit/core.txt").readText())
    }

    @Test
    fun `the innermost framework link takes a file when link paths nest`() {
        File(tmp, "server/net").mkdirs()
        // The link path Conduit/Net lies inside the Conduit link.
        File(ws, ".lore/links").appendText("net\tConduit/Net\tnet\n")
        File(ws, "Conduit/Net/x.txt").apply { parentFile.mkdirs(); writeText("x\n") }
        open().say("commit net")
        assertEquals("x\n", File(clone("net", "net"), "net/x.txt").readText())
        // The nested file goes to the inner link's repo only, not also to the outer link's repo.
        assertFalse(File(clone("conduit", "conduit"), "src/Conduit/Net/x.txt").exists())
    }

    @Test
    fun `an added file and a file scheduled for deletion go with the next submit`() {
        File(ws, "c.txt").writeText("see\n")
        File(ws, "b.txt").delete()
        val ide = open()
        // The add and the remove only schedule the changes; the test commits and pushes itself,
        // and a fresh clone shows that both went in.
        ide.say("add c.txt")
        ide.say("remove b.txt")
        lore(ws, "commit", "add and remove")
        lore(ws, "push")
        val check = clone("check")
        assertTrue(File(check, "c.txt").exists())
        assertFalse(File(check, "b.txt").exists())
    }

    @Test
    fun `editing a read-only file takes its lock, and a framework file only becomes writable`() {
        File(ws, "a.txt").setReadOnly()
        val ide = open()
        // The edit took the lock as alice, so bob's acquire below fails.
        assertEquals(listOf("a.txt writable: true"), ide.say("edit a.txt"))
        assertTrue(lore(ws, "lock", "acquire", "a.txt", user = "bob", ok = false).contains("locked by"))
        lore(ws, "lock", "acquire", "b.txt", user = "bob")
        File(ws, "b.txt").setReadOnly()
        // Bob holds b.txt's lock, so the edit reports the lock error and the file stays read-only.
        assertEquals(listOf("[ERROR] Couldn't lock “b.txt”: lore: b.txt is locked by bob", "b.txt writable: false"), ide.say("edit b.txt"))
        val out = ide.say("edit Conduit/core.txt")
        assertTrue(out[0].startsWith("[INFORMATION] “core.txt” is framework content"), out.toString())
        assertEquals("core.txt writable: true", out[1])
        // Succeeds because editing the framework file made it writable without taking its lock.
        lore(ws, "lock", "acquire", "Conduit/core.txt", user = "bob")
    }

    @Test
    fun `annotate gives each line to the revision and author that wrote it, across an inserted line`() {
        // Bob inserts "new" and changes "three" to "THREE", so blame must move alice's later line
        // past the insertion.
        submit(ws, "bob", "second", "a.txt" to "one\nnew\ntwo\nTHREE\n")
        val ide = open()
        // Words 0, 2 and last of each annotate line are the revision, the author and the line
        // text.
        val lines = ide.say("annotate a.txt").map { it.split(" ").let { w -> "${w[0]} ${w[2]} ${w.last()}" } }
        assertEquals(listOf("r1 alice one", "r2 bob new", "r1 alice two", "r2 bob THREE"), lines)
        // Annotating at r1 gives that revision's text, without the trailing newline.
        val r1 = object : VcsFileRevision { override val revisionNumber = LoreRevisionNumber("1", "") }
        assertEquals("one\ntwo\nthree", LoreVcs.getInstance(project)!!.getAnnotationProvider().annotate(VirtualFile(File(ws, "a.txt")), r1).getAnnotatedContent())
        File(ws, "c.txt").writeText("see\n")
        // An uncommitted file has no history, so annotate gives an error rather than lines.
        assertEquals(listOf("error: No history for c.txt (is it committed yet?)."), ide.say("annotate c.txt"))
    }

    @Test
    fun `diff shows the depot version before the current content`() {
        File(ws, "a.txt").writeText("changed\n")
        assertEquals(listOf("--- depot\none\ntwo\nthree\n", "+++ current\nchanged\n"), open().say("diff a.txt"))
    }

    @Test
    fun `get latest brings another workspace's push and leaves framework files read-only`() {
        // Bob's push also changes the framework file, so syncing rewrites core.txt.
        submit(clone("other"), "bob", "bob's", "a.txt" to "bob\n", "Conduit/core.txt" to "core 2\n")
        val out = open().say("action Pelrevel.GetLatest")
        assertEquals(listOf("[INFORMATION] Pelrevel: workspace synced to latest."), out)
        assertEquals("bob\n", File(ws, "a.txt").readText())
        assertEquals("core 2\n", core.readText())
        // The sync left the rewritten framework file read-only again.
        assertFalse(writable(core))
    }

    @Test
    fun `revert restores the depot version on yes and leaves the file on no`() {
        File(ws, "a.txt").writeText("mine\n")
        val ide = open()
        // One answer is queued before each revert, since each dialog takes one.
        answers += false
        ide.say("action Pelrevel.Revert a.txt")
        assertEquals("mine\n", File(ws, "a.txt").readText())
        answers += true
        ide.say("action Pelrevel.Revert a.txt")
        assertEquals("one\ntwo\nthree\n", File(ws, "a.txt").readText())
    }

    @Test
    fun `history shows the newest submits first`() {
        submit(ws, "bob", "second", "b.txt" to "bee 2\n")
        assertEquals(listOf("Pelrevel: Recent History\nr2 bob second\nr1 alice first\n"), open().say("action Pelrevel.History"))
    }

    @Test
    fun `re-lock makes a writable framework file read-only and counts it`() {
        val ide = open()
        // Opening has already locked core.txt, so it is made writable again to give the re-lock
        // exactly 1 file to count.
        core.setWritable(true)
        val out = ide.say("action Pelrevel.RelockFramework")
        assertEquals(listOf("[INFORMATION] Pelrevel: re-locked 1 linked framework file(s) read-only."), out)
        assertFalse(writable(core))
    }

    @Test
    fun `opening a project locks writable framework files, and says nothing when none changed`() {
        // The first open finds core.txt writable and locks it, reporting a count of 1.
        open()
        assertEquals(listOf("[INFORMATION] Pelrevel: locked 1 linked framework file(s) read-only (edit them in their source project)."), output)
        assertFalse(writable(core))
        output.clear()
        open()
        // The second open finds nothing writable, and a count of 0 gives no message.
        assertEquals(emptyList<String>(), output)
    }

    @Test
    fun `the toolbar combo names the first root and pops up the registered actions`() {
        val out = open().say("action Pelrevel.Toolbar")
        // The combo's text names the first root, and its popup lists the registered actions in
        // order.
        assertEquals(listOf("ws (Pelrevel Lore — ws)", "Pelrevel.GetLatest | Pelrevel.Revert | Pelrevel.History | Pelrevel.RelockFramework"), out)
    }

    @Test
    fun `the banner shows for a framework file only`() {
        // Conduit2 begins with the link name Conduit but lies outside it, so the match must stop
        // at a folder boundary.
        File(ws, "Conduit2/x.txt").apply { parentFile.mkdirs(); writeText("x\n") }
        val ide = open()
        assertTrue(ide.say("open Conduit/core.txt").single().startsWith("banner: ⚠ Framework file"))
        assertEquals(emptyList<String>(), ide.say("open a.txt"))
        assertEquals(emptyList<String>(), ide.say("open Conduit2/x.txt"))
    }

    @Test
    fun `settings change the binary the CLI runs, fall back to lore when blank, and survive reopening`() {
        val fake = script("echo 'A from-fake'")
        val ide = open()
        // Sets the binary and the server URL through the settings command; the next command
        // already runs the fake.
        ide.say("settings $fake http://localhost:1")
        assertEquals(listOf("A from-fake"), ide.say("changes"))
        // Closing writes the settings state to .idea, and open() then keeps that file rather than
        // writing its own.
        project.close()
        val expected = listOf("Acme (Lore)", "lore binary (path or on PATH): $fake", "Server URL: http://localhost:1")
        assertEquals(expected, open().say("settings"))
        // The configurable is built the way plugin.xml registers it; the test takes the first text
        // field to be the binary field.
        val configurable = PluginXml.create(PluginXml.all("projectConfigurable").single().getValue("instance"), project) as Configurable
        // A blank binary path makes the saved setting fall back to plain "lore".
        configurable.createComponent()!!.components.filterIsInstance<JTextField>().first().text = " "
        configurable.apply()
        assertEquals("lore", LoreSettings.getInstance(project).loreBinary)
    }
}
