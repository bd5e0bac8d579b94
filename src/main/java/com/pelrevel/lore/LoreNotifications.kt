package com.pelrevel.lore

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Notification helpers. Balloons are shown through the "Pelrevel Lore" notification group;
 * this object centralises the user-facing strings so the actions stay consistent.
 */
object LoreNotifications {

    /**
     * Must match the notification group id registered for the plugin, or getNotificationGroup
     * finds nothing.
     */
    private const val GROUP = "Pelrevel Lore"

    /**
     * All balloons go through one group so users can configure or silence them in one place.
     */
    private fun notify(project: Project, content: String, type: NotificationType) {
        NotificationGroupManager.getInstance()
            .getNotificationGroup(GROUP)
            .createNotification(content, type)
            .notify(project)
    }

    /**
     * Informational balloon, used for completed actions.
     */
    fun info(project: Project, content: String) = notify(project, content, NotificationType.INFORMATION)

    /**
     * Warning balloon for non-fatal problems.
     */
    fun warn(project: Project, content: String) = notify(project, content, NotificationType.WARNING)

    /**
     * Error balloon, used when a CLI call fails.
     */
    fun error(project: Project, content: String) = notify(project, content, NotificationType.ERROR)

    /** Framework read-only notice text. */
    const val FRAMEWORK_MSG = "is linked framework content (owned by another project, e.g. Conduit). " +
        "Edit it in its source project and push — changes propagate here automatically. " +
        "It is read-only here on purpose."
}
