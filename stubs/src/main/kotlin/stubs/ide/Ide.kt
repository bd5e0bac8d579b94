// Stands in for the IDE (no registry serves it here): it reads META-INF/plugin.xml, opens a project,
// runs the startup activities, and turns one command a line into the IDE gesture that drives the plugin.
package stubs.ide

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vcs.AbstractVcs
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManagerGate
import com.intellij.openapi.vcs.changes.VcsDirtyScope
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.vcsUtil.VcsUtil
import org.w3c.dom.Element
import java.io.File
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** The user's side: what the IDE shows, and the answers to its questions. */
open class Host {
    open fun say(text: String) = println(text)

    open fun yesNo(question: String): Boolean {
        say("$question [y/n]")
        return readlnOrNull()?.trim() == "y"
    }
}

/** META-INF/plugin.xml, as found on the classpath. */
object PluginXml {
    private val root: Element by lazy {
        val url = PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("no META-INF/plugin.xml")
        url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    }

    /** The attributes of each element named [tag]. */
    fun all(tag: String): List<Map<String, String>> {
        val nodes = root.getElementsByTagName(tag)
        return (0 until nodes.length).map { i ->
            val attributes = nodes.item(i).attributes
            (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
        }
    }

    /** A new instance of [className], given the project when its constructor takes one. */
    fun create(className: String, project: Project? = null): Any {
        val type = Class.forName(className)
        val withProject = type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
        return if (withProject != null) withProject.newInstance(project) else type.getDeclaredConstructor().newInstance()
    }
}

/** Opens [dir] as a project, maps it and [moreRoots] to the registered VCS, and runs the startup activities. */
fun openProject(dir: File, moreRoots: List<File> = emptyList(), host: Host = Host()): Project {
    val project = Project(dir.absoluteFile.name, dir.absolutePath, host)
    // Exactly one vcs element must be declared in plugin.xml, or single() throws; the IDE accepts
    // any number of them.
    val vcs = PluginXml.create(PluginXml.all("vcs").single().getValue("vcsClass"), project) as AbstractVcs
    ProjectLevelVcsManager.getInstance(project).map(vcs, (listOf(dir) + moreRoots).map(::VirtualFile))
    for (activity in PluginXml.all("postStartupActivity")) {
        val instance = PluginXml.create(activity.getValue("implementation"), project) as ProjectActivity
        // Each activity starts on the calling thread with an empty coroutine context, so unless it
        // suspends it finishes before openProject returns, and any failure is rethrown here; the
        // IDE instead runs project activities in the background after the project has opened.
        suspend { instance.execute(project) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
    }
    return project
}

/** The IDE gestures on an open project, one command a line. */
class Ide(private val project: Project) {
    private val manager = ProjectLevelVcsManager.getInstance(project)
    private val vcs = manager.findVcsByName(PluginXml.all("vcs").single().getValue("name"))!!

    private fun say(text: String) = project.host.say(text)

    private fun file(path: String) = VirtualFile(File(path).let { if (it.isAbsolute) it else File(project.basePath, path) })

    fun run(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val rest = line.trim().substringAfter(' ', "")
        val files = words.drop(1).map(::file)
        try {
            when (words[0]) {
                "changes" -> for (change in changes()) say("${kind(change)} ${relative(change)}")
                "diff" -> diff(files.single())
                "commit" -> {
                    val errors = vcs.getCheckinEnvironment()!!.commit(changes(), rest).orEmpty()
                    errors.forEach { say("error: ${it.message}") }
                    if (errors.isEmpty()) say("submitted")
                }
                "add" -> vcs.getCheckinEnvironment()!!.scheduleUnversionedFilesForAddition(files)
                "remove" -> vcs.getCheckinEnvironment()!!.scheduleMissingFileForDeletion(
                    files.map { VcsUtil.getFilePath(File(it.path), false) })
                "edit" -> {
                    val f = files.single()
                    if (!f.isWritable) vcs.getEditFileProvider()!!.editFiles(arrayOf(f))
                    say("${f.name} writable: ${f.isWritable}")
                }
                "open" -> open(files.single())
                "annotate" -> annotate(files.single())
                "action" -> action(words[1], files.drop(1))
                "settings" -> settings(words.drop(1))
                else -> say("unknown command: ${words[0]}")
            }
        } catch (e: Exception) {
            say("error: ${e.message ?: e}")
        }
    }

    /** The Local Changes view: the change provider over every root. */
    private fun changes(): List<Change> {
        val found = mutableListOf<Change>()
        val scope = VcsDirtyScope(manager.getRootsUnderVcs(vcs).toList())
        vcs.getChangeProvider()!!.getChanges(scope, { change, _ -> found += change }, ProgressIndicator(), object : ChangeListManagerGate {})
        return found
    }

    private fun kind(change: Change) = when {
        change.beforeRevision == null -> "A"
        change.afterRevision == null -> "D"
        else -> "M"
    }

    private fun relative(change: Change): String {
        val path = (change.afterRevision ?: change.beforeRevision)!!.file.path
        val root = manager.getVcsRootFor(VirtualFile(File(path)))?.path ?: return path
        return path.removePrefix("$root/")
    }

    private fun diff(file: VirtualFile) {
        val change = changes().firstOrNull { (it.afterRevision ?: it.beforeRevision)!!.file.path == file.path }
            ?: return say("${file.name} is not changed")
        say("--- depot\n${change.beforeRevision?.content.orEmpty()}")
        say("+++ current\n${change.afterRevision?.content.orEmpty()}")
    }

    private fun open(file: VirtualFile) {
        for (provider in PluginXml.all("editorNotificationProvider")) {
            val instance = PluginXml.create(provider.getValue("implementation"), project) as EditorNotificationProvider
            // The provider's function is applied once, to a bare FileEditor, and only an
            // EditorNotificationPanel result is reported, as its text; the IDE applies it to each
            // editor opened for the file and shows whatever component comes back.
            val panel = instance.collectNotificationData(project, file)?.apply(object : FileEditor {})
            if (panel is EditorNotificationPanel) say("banner: ${panel.text}")
        }
    }

    private fun annotate(file: VirtualFile) {
        val annotation = try {
            vcs.getAnnotationProvider()!!.annotate(file)
        } catch (e: VcsException) {
            return say("error: ${e.message}")
        }
        val lines = annotation.getAnnotatedContent().orEmpty().split('\n')
        for (i in 0 until annotation.getLineCount()) {
            say(annotation.getAspects().joinToString(" ") { it.getValue(i) } + " | " + lines[i])
        }
    }

    private fun action(id: String, files: List<VirtualFile>) {
        val manager = ActionManager.getInstance()
        val action = manager.getAction(id) ?: return say("no action $id")
        val data = if (files.isEmpty()) emptyMap() else mapOf<DataKey<*>, Any>(CommonDataKeys.VIRTUAL_FILE_ARRAY to files.toTypedArray())
        val event = AnActionEvent(project, data)
        action.update(event)
        when {
            action is ComboBoxAction -> {
                say("${event.presentation.text} (${event.presentation.description})")
                say(action.createPopupActionGroup(JPanel()).children.joinToString(" ") { it?.let(manager::getId) ?: "|" })
            }
            event.presentation.isEnabled -> action.actionPerformed(event)
            else -> say("$id is disabled")
        }
    }

    /** The settings page: [values] are typed into its fields in order, then applied when modified. */
    private fun settings(values: List<String>) {
        val configurable = PluginXml.create(PluginXml.all("projectConfigurable").single().getValue("instance"), project) as Configurable
        val fields = configurable.createComponent()!!.components
        values.zip(fields.filterIsInstance<JTextField>()).forEach { (value, field) -> field.text = value }
        if (configurable.isModified()) configurable.apply()
        say(configurable.getDisplayName())
        fields.toList().zipWithNext().forEach { (label, field) -> if (label is JLabel && field is JTextField) say("${label.text} ${field.text}") }
    }
}

/** `ide <projectDir> [<more roots>…]`, then one command a line from standard input until `quit`. */
fun main(args: Array<String>) {
    if (args.isEmpty()) return System.err.println("usage: ide <projectDir> [<more roots>…]")
    val project = openProject(File(args[0]), args.drop(1).map(::File))
    val ide = Ide(project)
    while (true) {
        val line = readlnOrNull()?.trim() ?: break
        if (line == "quit") break
        if (line.isNotEmpty()) ide.run(line)
    }
    project.close()
}
