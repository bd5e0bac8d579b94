/*
 * Settings page that edits the lore binary and the server URL in two text fields. createComponent
 * and reset both load the fields from the stored settings, isModified reports whether either field
 * differs from them, and apply writes the fields back.
 */
package com.pelrevel.lore

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent
import javax.swing.JPanel

class LoreConfigurable(private val project: Project) : Configurable {
    private val settings = LoreSettings.getInstance(project)
    private val loreField = JBTextField()
    private val serverField = JBTextField()

    override fun getDisplayName(): String = "Acme (Lore)"

    override fun createComponent(): JComponent {
        loreField.text = settings.loreBinary
        serverField.text = settings.server
        return FormBuilder.createFormBuilder()
            .addLabeledComponent("lore binary (path or on PATH):", loreField)
            .addLabeledComponent("Server URL:", serverField)
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    override fun isModified(): Boolean =
        loreField.text != settings.loreBinary || serverField.text != settings.server

    override fun apply() {
        // A blank binary field falls back to "lore", while a blank server URL is stored as empty.
        settings.loreBinary = loreField.text.trim().ifEmpty { "lore" }
        settings.server = serverField.text.trim()
    }

    override fun reset() {
        loreField.text = settings.loreBinary
        serverField.text = settings.server
    }
}
