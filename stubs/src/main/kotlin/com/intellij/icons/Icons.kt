// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
    object Vcs {
        /**
         * An empty image here.
         */
        val Branch: Icon = ImageIcon()
    }
}
