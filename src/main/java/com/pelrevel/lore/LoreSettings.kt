package com.pelrevel.lore

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/** Persistent Lore settings: the lore binary and the server URL. */
@com.intellij.openapi.components.State(name = "PelrevelLoreSettings", storages = [Storage("pelrevel-lore.xml")])
class LoreSettings : PersistentStateComponent<LoreSettings.State> {

    /**
     * Serialized to pelrevel-lore.xml; defaults apply until loadState supplies saved values.
     */
    data class State(
        /** Path to the `lore` binary. */
        var loreBinary: String = "lore",
        /** Server URL. */
        var server: String = "https://203.0.113.10:8443"
    )

    /**
     * Replaced wholesale by loadState, so the accessors below always read the current instance.
     */
    private var myState = State()

    override fun getState(): State = myState

    override fun loadState(state: State) {
        myState = state
    }

    /**
     * Defaults to "lore", resolved from the PATH.
     */
    var loreBinary: String
        get() = myState.loreBinary
        set(value) { myState.loreBinary = value }

    var server: String
        get() = myState.server
        set(value) { myState.server = value }

    companion object {
        /**
         * Project-level service, so each project keeps its own binary and server.
         */
        fun getInstance(project: Project): LoreSettings =
            project.getService(LoreSettings::class.java)
    }
}
