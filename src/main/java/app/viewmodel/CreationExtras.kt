/*
 * A typed key-value bag handed to view model initializers; subclasses decide how get reads the
 * shared values map.
 */
package app.viewmodel

abstract class CreationExtras {
    interface Key<T> : androidx.lifecycle.viewmodel.CreationExtras.Key<T>

    val values: MutableMap<Key<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * [CreationExtras] implementation that returns null on each key
     */
    object EmptyExtras : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
