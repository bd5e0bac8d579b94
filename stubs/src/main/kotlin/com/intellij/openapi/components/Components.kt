// Stands in for the IntelliJ Platform API (no registry serves it here): only what the plugin uses.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)
