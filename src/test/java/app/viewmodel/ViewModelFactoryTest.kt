/* buildViewModelFactory's factory as ViewModelProvider uses it, the initializer reading the provider's extras. */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ViewModelProvider and ViewModelStore run on the Robolectric runner.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelFactoryTest {
    /**
     * The key is typed String, so it[Title] in the initializer reads back a String?.
     */
    object Title : CreationExtras.Key<String>
    class TitleModel(val title: String?) : ViewModel()

    @Test
    fun providerCreatesModelThroughInitializer() {
        /**
         * The initializer gets the creation extras and builds the model from the Title entry.
         */
        val factory = buildViewModelFactory { addViewModelInitializer { TitleModel(it[Title]) } }
        val extras = androidx.lifecycle.viewmodel.MutableCreationExtras().apply { set(Title, "剧") }
        /**
         * The provider hands the extras given to its constructor on to the factory, which is how
         * "剧" reaches TitleModel.
         */
        val model = ViewModelProvider(ViewModelStore(), factory, extras)[TitleModel::class.java]
        assertEquals("剧", model.title)
    }
}
