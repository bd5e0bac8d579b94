// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

open class ProgressIndicator {
    var text: String? = null
}

abstract class Task(val project: Project?, val title: String) {
    abstract fun run(indicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

/** Runs a task on the calling thread. */
class ProgressManager private constructor() {
    fun run(task: Task) = task.run(ProgressIndicator())

    companion object {
        private val instance = ProgressManager()
        fun getInstance() = instance
    }
}
