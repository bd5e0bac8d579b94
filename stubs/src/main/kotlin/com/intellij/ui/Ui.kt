// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JPanel

class EditorNotificationPanel(val status: Status) : JPanel() {
    var text: String = ""

    /**
     * Only Warning here; the platform's Status has more values.
     */
    enum class Status { Warning }
}

interface EditorNotificationProvider {
    fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}
