/*
 * Extras that copy entries from another instance when constructed and can then be changed through
 * set without touching the source.
 */
package app.viewmodel

import app.viewmodel.CreationExtras.Key

/**
 * [CreationExtras] implementation that starts with a copy of the elements of [initialExtras].
 */
class MutableCreationExtras(initialExtras: CreationExtras = EmptyExtras) : CreationExtras() {
    init {
        values.putAll(initialExtras.values)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    fun <T> set(key: Key<T>, value: T) {
        values[key] = value
    }
}
