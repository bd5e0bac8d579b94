// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import stubs.ide.PluginXml
import javax.swing.Icon

abstract class AnAction {
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var isEnabled = true
}

class DataKey<T>(val name: String)

object CommonDataKeys {
    val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>("virtualFileArray")
}

class AnActionEvent(val project: Project?, private val data: Map<DataKey<*>, Any> = emptyMap()) {
    val presentation = Presentation()

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

/** A null child stands for a separator. */
class DefaultActionGroup {
    val children = mutableListOf<AnAction?>()

    fun add(action: AnAction) { children += action }

    /**
     * A separator is a null child in this stub, whereas the platform's DefaultActionGroup adds a
     * Separator action.
     */
    fun addSeparator() { children += null }
}

/** The actions that plugin.xml registers, one instance each. */
class ActionManager private constructor() {
    private val actions: Map<String, AnAction> by lazy {
        PluginXml.all("action").associate { it.getValue("id") to PluginXml.create(it.getValue("class")) as AnAction }
    }

    fun getAction(id: String): AnAction? = actions[id]

    fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

    companion object {
        private val instance = ActionManager()
        fun getInstance() = instance
    }
}
