// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.ui.components

import javax.swing.JTextField

class JBTextField : JTextField()
