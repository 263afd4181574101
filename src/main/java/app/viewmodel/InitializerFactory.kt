/*
 * Creates a view model by running the initializer registered for the requested class with the
 * given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerFactory(vararg val initializers: Initializer<*>) : ViewModelProvider.Factory {

    // ViewModelProvider hands in AndroidX's extras; the initializers read them through this view.
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: androidx.lifecycle.viewmodel.CreationExtras): T =
        create(modelClass, object : CreationExtras() { override fun <V> get(key: Key<V>): V? = extras[key] })

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: ViewModel? = null
        // Every initializer is checked without stopping, so with duplicates the last match for the
        // class wins.
        initializers.forEach {
            if (it.viewModelClass == modelClass) {
                viewModel = it.initializer(extras)
            }
        }
        require(viewModel != null) { "No initializer set for given class ${modelClass.name}" }

        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
