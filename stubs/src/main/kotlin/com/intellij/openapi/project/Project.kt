// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.project

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import stubs.ide.Host
import stubs.ide.PluginXml
import java.beans.Introspector
import java.io.File
import java.util.Properties

interface DumbAware

/** An open project: its services, and the host that shows what the plugin says. */
class Project(val name: String, val basePath: String, val host: Host) {
    private val services = LinkedHashMap<Class<*>, Any>()

    /** One instance per project of a class that plugin.xml registers as a project service. */
    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
        check(PluginXml.all("projectService").any { it["serviceImplementation"] == serviceClass.name }) {
            "${serviceClass.name} is not a registered project service"
        }
        PluginXml.create(serviceClass.name, this).also { if (it is PersistentStateComponent<*>) load(it) }
    })

    /** Writes each service's state back to .idea/<its @Storage file>. */
    @Synchronized
    fun close() {
        for (component in services.values.filterIsInstance<PersistentStateComponent<*>>()) {
            val file = storage(component) ?: continue
            val state = component.getState() ?: continue
            val props = Properties()
            for (p in properties(state)) props.setProperty(p.name, p.readMethod.invoke(state) as String)
            file.parentFile.mkdirs()
            file.outputStream().use { props.storeToXML(it, null) }
        }
    }

    /** Loads the saved state, when there is one, into a new state object. */
    @Suppress("UNCHECKED_CAST")
    private fun load(component: PersistentStateComponent<*>) {
        val file = storage(component)?.takeIf { it.isFile } ?: return
        val props = Properties().apply { file.inputStream().use { loadFromXML(it) } }
        val state = component.getState()!!.javaClass.getDeclaredConstructor().newInstance()
        for (p in properties(state)) props.getProperty(p.name)?.let { p.writeMethod.invoke(state, it) }
        (component as PersistentStateComponent<Any>).loadState(state)
    }

    private fun storage(component: Any) =
        component.javaClass.getAnnotation(State::class.java)?.let { File(basePath, ".idea/" + it.storages[0].value) }

    /**
     * Only String properties with getter and setter are saved and loaded; the platform serializes
     * other types too.
     */
    private fun properties(state: Any) = Introspector.getBeanInfo(state.javaClass).propertyDescriptors
        .filter { it.propertyType == String::class.java && it.readMethod != null && it.writeMethod != null }
}
