// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Builds a Swing panel of rows, each a label and its field. */
class FormBuilder private constructor() {
    val panel = JPanel(GridBagLayout())
    private var row = 0

    fun addLabeledComponent(label: String, component: JComponent): FormBuilder {
        panel.add(JLabel(label), cell(0))
        panel.add(component, cell(1).apply { fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
        row++
        return this
    }

    fun addComponentFillVertically(component: JComponent, gap: Int): FormBuilder {
        panel.add(component, cell(0).apply { gridwidth = 2; weighty = 1.0; fill = GridBagConstraints.BOTH; insets = Insets(gap, 0, 0, 0) })
        row++
        return this
    }

    private fun cell(column: Int) = GridBagConstraints().apply { gridx = column; gridy = row }

    companion object {
        fun createFormBuilder() = FormBuilder()
    }
}
