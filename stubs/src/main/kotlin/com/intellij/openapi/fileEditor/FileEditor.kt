// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.fileEditor

interface FileEditor
