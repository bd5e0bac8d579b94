// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import javax.swing.JComponent

/** A toolbar combo: the host shows the presentation and opens the popup group. */
abstract class ComboBoxAction : AnAction() {
    abstract fun createPopupActionGroup(button: JComponent): DefaultActionGroup

    /**
     * Opens no popup, unlike the platform's combo.
     */
    override fun actionPerformed(e: AnActionEvent) {}
}
