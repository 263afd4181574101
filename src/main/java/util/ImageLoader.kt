/*
 * Loads an image URL into an ImageView with Glide, showing the placeholder drawable while it
 * loads and when it fails.
 */
package util

import android.content.Context
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide

object ImageLoader {

    fun load(context: Context, view: ImageView, url: String, @DrawableRes placeholder: Int) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(view)
    }
}
