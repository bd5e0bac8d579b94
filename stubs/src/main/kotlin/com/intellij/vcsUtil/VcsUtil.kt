// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.vcsUtil

import com.intellij.openapi.vcs.FilePath
import java.io.File

object VcsUtil {
    fun getFilePath(file: File, isDirectory: Boolean) = FilePath(file, isDirectory)
}
