/*
 * Pairs a view model class with a lambda building it from extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel

class Initializer<T : ViewModel>(val viewModelClass: Class<T>, val initializer: (extras: CreationExtras) -> T)
