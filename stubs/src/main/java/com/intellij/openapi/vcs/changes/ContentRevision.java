// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
// Java, not Kotlin: the plugin overrides getFile() and also reads it as the property `file`.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

public interface ContentRevision {
    String getContent();

    /**
     * Unlike the platform's, declares no VcsException.
     */
    FilePath getFile();

    VcsRevisionNumber getRevisionNumber();
}
