// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.notification

import com.intellij.openapi.project.Project
import stubs.ide.PluginXml

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(private val content: String, private val type: NotificationType) {
    /** Hands the balloon to the host, which shows its type and text. */
    fun notify(project: Project) = project.host.say("[$type] $content")
}

class NotificationGroup(val id: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(content, type)
}

class NotificationGroupManager private constructor() {
    /** Only a group that plugin.xml registers is found. */
    fun getNotificationGroup(groupId: String): NotificationGroup {
        check(PluginXml.all("notificationGroup").any { it["id"] == groupId }) { "no notification group $groupId" }
        return NotificationGroup(groupId)
    }

    companion object {
        private val instance = NotificationGroupManager()
        fun getInstance() = instance
    }
}
