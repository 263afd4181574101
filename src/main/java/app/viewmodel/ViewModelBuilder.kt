/*
 * Runs a configuration block on a fresh builder and returns its factory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The reified type supplies the class key, so callers pass only the lambda.
 */
inline fun <reified VM : ViewModel> InitializerBuilder.addViewModelInitializer(noinline initializer: (CreationExtras) -> VM) {
    addInitializer(
        VM::class,
        initializer,
    )
}

fun buildViewModelFactory(builder: InitializerBuilder.() -> Unit): ViewModelProvider.Factory {
    val config = InitializerBuilder()
    builder(config)
    return config.build()
}
