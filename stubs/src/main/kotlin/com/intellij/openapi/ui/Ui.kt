// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Dialogs go to the host: it shows title and text, and gives the answer to a yes/no question. */
object Messages {
    const val YES = 0
    const val NO = 1

    /**
     * Null here; the platform gives an icon.
     */
    fun getInformationIcon(): Icon? = null

    fun getWarningIcon(): Icon? = null

    fun showYesNoDialog(project: Project, message: String, title: String, icon: Icon?): Int =
        if (project.host.yesNo("$title: $message")) YES else NO

    fun showMessageDialog(project: Project, message: String, title: String, icon: Icon?) =
        project.host.say("$title\n$message")
}
