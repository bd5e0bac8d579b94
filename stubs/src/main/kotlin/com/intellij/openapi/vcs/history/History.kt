// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.vcs.history

interface VcsFileRevision {
    val revisionNumber: VcsRevisionNumber
}

interface VcsRevisionNumber : Comparable<VcsRevisionNumber?> {
    fun asString(): String

    companion object {
        val NULL: VcsRevisionNumber = object : VcsRevisionNumber {
            override fun asString() = ""
            override fun compareTo(other: VcsRevisionNumber?) = if (other === this) 0 else -1
        }
    }
}
