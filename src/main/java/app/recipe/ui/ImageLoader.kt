package app.recipe.ui

import N.a_2
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import c0.g_2
import c0.h_2
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.G_2
import com.bumptech.glide.load.resource.bitmap.u_2
import com.seltaria.easyrecipes.RecipeMarks
import com.google.firebase.storage.FirebaseStorage
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class ImageLoader {

    /**
     * Built on first use and shared by every load, with 3-second connect, read and write timeouts.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    fun preloadFullSize(num: String, context: Context) {
        // Full-size images go to images/img and thumbnails to imagesSmall/img, matching the split
        // in buildImageUrl.
        cacheImageToDisk(num, context, 512, "images/img")
    }

    fun preloadThumbnail(num: String, context: Context) {
        cacheImageToDisk(num, context, 256, "imagesSmall/img")

    }

    fun loadImage(
        num: String, image: ImageView, context: Context,
        size: Int = 256, radius: Int? = null
    ) {
        val encodedNum = RecipeMarks().formatRecipeNumber(num)
        val imageUrl = buildImageUrl(context, encodedNum, size)
        val options = buildRequestOptions(context, size, radius)

        loadWithGlide(imageUrl, image, context, options, encodedNum, size)
    }

    private fun cacheImageToDisk(
        num: String, context: Context,
        size: Int, folder: String
    ) {
        // Uses the same URL shape as buildImageUrl, but the folder comes from the caller rather
        // than from size.
        val encodedNum = RecipeMarks().formatRecipeNumber(num)
        val url = context.getString(StringRes.hostUrl) +
                context.getString(StringRes.storageRoot) +
                "$folder$encodedNum.webp"

        val requestOptions = h_2()
            .c()
            .g(a_2.c)
            .W(size, size)
        Glide.t(context)
            .n()
            .a(requestOptions)
            .G0(url)
            .K0()
    }

    private fun buildRequestOptions(
        context: Context,
        size: Int,
        radius: Int?
    ): h_2 {
        val options = h_2()
            .X(ContextCompat.getDrawable(context, AppDrawables.placeholder))
            .c()
            .g(a_2.a)
            .j(L.b_2.PREFER_RGB_565)
            .d0( u_2.j, true)
            .W(size, size)
        if (radius != null) {
            options.i0(G_2(radius))
        }
        return options
    }

    private fun buildImageUrl(context: Context, num: String, size: Int): String {
        val base = context.getString(StringRes.hostUrl) +
                context.getString(StringRes.storageRoot)
        // Sizes of 512 or more use the full-size folder. For example, 256 gives hostUrl +
        // storageRoot + "imagesSmall/img" + num + ".webp".
        val path = if (size >= 512) "images/img" else "imagesSmall/img"
        return "$base$path$num.webp"
    }

    private fun isContextAlive(context: Context?): Boolean{
        // Glide refuses to start a load for a destroyed activity. A context that is not an
        // Activity counts as alive whenever it is non-null.
        return when (context) {
            is Activity -> !context.isDestroyed && !context.isFinishing
            is FragmentActivity -> !context.isDestroyed
            else -> context != null
        }
    }

    private fun loadWithGlide(
        url: String, image: ImageView, context: Context,
        options: h_2, encodedNum: String, size: Int
    ) {
        // Returning early skips the load entirely. Nothing is shown and no fallback is tried.
        if (!isContextAlive(context)) return

        // The factory wraps the shared client, so its 3-second timeouts bound the network fetch.
        val factory = OkHttpUrlLoader.Factory(httpClient)
        Glide.c(context)
            .j()
            .r(R.h_2::class.java, InputStream::class.java, factory)

        Glide.t(context)
            .h()
            .a(options)
            .M0(Glide.t(context).h().F0(R.h_2(url)).W(50, 50))
            .F0(R.h_2(url))
            .C0(object : g_2<Bitmap> {
                override fun h(
                    resource: Bitmap, model: Any, target: d0.h_2<Bitmap>?, dataSource: L.a_2,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun a(
                    e: GlideException?, model: Any?,
                    target: d0.h_2<Bitmap>, isFirstResource: Boolean
                ): Boolean {
                    // Only a non-null exception triggers the fallback. The retry keeps the same
                    // options and the same folder split by size.
                    e?.let {
                        r2.a_2.a(l3.a_2.a).recordException(it.fillInStackTrace())
                        r2.a_2.a(l3.a_2.a).setCustomKey("message: (FROM SITE)", it.message ?: "")
                        // The fallback is used as a Firebase Storage path: fallbackUrl + folder +
                        // encodedNum + ".webp".
                        val fallback = context.getString(StringRes.fallbackUrl) +
                                "${if (size >= 512) "images/img" else "imagesSmall/img"}$encodedNum.webp"
                        loadFromStorage(fallback, image, context, options)
                    }
                    return false
                }
                
            })
            .A0(image)
    }


    private fun loadFromStorage(
        url: String, view: ImageView,
        context: Context, request: h_2
    ) {
        val storageRef = FirebaseStorage.getInstance().reference.child(url)
        storageRef.d()
            .addOnSuccessListener { uri -> loadUriImage(context, request, view, uri) }
            .addOnFailureListener { logStorageError(it) }
    }

    private fun loadUriImage(
        context: Context, request: h_2,
        view: ImageView, uri: Uri
    ) {
        // The download URL arrives asynchronously, so the context is checked again before Glide is
        // called.
        if (isContextAlive(context)) {
            Glide.t(context).h()
                .a(request)
                .M0((Glide.t(context).h().F0(R.h_2(uri.toString())).W(50, 50)))
                .F0(R.h_2((uri.toString()))).A0(view)
        }
    }

    private fun logStorageError(exception: Exception) {
        // The custom key "FROM FIREBASE" separates storage failures from the "FROM SITE" failures
        // logged for the first attempt.
        r2.a_2.a(l3.a_2.a).recordException(exception)
        r2.a_2.a(l3.a_2.a).setCustomKey("message: (FROM FIREBASE)", exception.message ?: "")
    }

    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()

    }
}
