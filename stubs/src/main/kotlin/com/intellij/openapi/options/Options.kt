// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset() {}
}
