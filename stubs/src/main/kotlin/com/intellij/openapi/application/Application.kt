// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.application

/** There is one thread here: write actions and later blocks run at once. */
class Application {
    fun <T> runWriteAction(action: () -> T): T = action()

    fun invokeLater(runnable: () -> Unit) = runnable()
}

object ApplicationManager {
    private val application = Application()
    fun getApplication() = application
}
