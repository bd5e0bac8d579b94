package com.pelrevel.lore

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import javax.swing.JComponent

/**
 * A toolbar combo that names the repo (the first Pelrevel root, or the project) and opens a
 * popup of the registered Lore-related actions, reused by id.
 */
class LoreToolbarAction : ComboBoxAction(), DumbAware {

    /**
     * Update runs on a background thread, which lets it query the VCS manager for roots.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.icon = AllIcons.Vcs.Branch
        val project = e.project
        // The label falls back from the first Pelrevel root's name to the project name, and to
        // "Pelrevel Lore" when no project is open.
        val name = project?.let { p ->
            LoreVcs.getInstance(p)?.let { vcs ->
                ProjectLevelVcsManager.getInstance(p).getRootsUnderVcs(vcs).firstOrNull()?.name
            } ?: p.name
        }
        e.presentation.text = name ?: "Pelrevel Lore"
        // Without a project the description reads "Pelrevel Lore — workspace".
        e.presentation.description = "Pelrevel Lore — ${name ?: "workspace"}"
    }

    /**
     * A new group is built each time the popup opens, so actions registered later still appear.
     */
    override fun createPopupActionGroup(button: JComponent): DefaultActionGroup {
        val am = ActionManager.getInstance()
        val group = DefaultActionGroup()
        // Registered action ids; null marks a separator, unknown ids are skipped.
        listOf(
            "Pelrevel.GetLatest",
            "CheckinProject",
            null,
            "ChangesView.AddUnversioned",
            "Pelrevel.Revert",
            "ChangesView.Revert",
            null,
            "Compare.LastVersion",
            "Show.Current.Revision",
            "Annotate",
            "Pelrevel.History",
            null,
            "Pelrevel.RelockFramework",
        ).forEach { id ->
            if (id == null) group.addSeparator()
            else am.getAction(id)?.let(group::add)
        }
        // Separators stay even when the ids around them are not found, so a group can end up with
        // adjacent or trailing separators.
        return group
    }
}
