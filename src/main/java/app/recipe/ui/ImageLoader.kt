/*
 * Loads recipe images into ImageViews through Glide and fills Glide's disk cache ahead of display.
 * Each recipe number is encoded by RecipeMarks and then joined with the hostUrl and storageRoot
 * strings, a folder chosen by size, and a .webp suffix. loadImage builds the options and the URL
 * and passes them to loadWithGlide, which fetches through a shared OkHttp client. When that fetch
 * fails with an exception, the same file path is looked up under fallbackUrl in Firebase Storage,
 * and the returned download URI is loaded by loadUriImage. Failures on both paths are recorded in
 * Crashlytics under different keys.
 */
package app.recipe.ui

import com.bumptech.glide.load.engine.DiskCacheStrategy
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.seltaria.easyrecipes.RecipeMarks
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.storage.FirebaseStorage
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import com.seltaria.easyrecipes.R

class ImageLoader {

    /**
     * Built on first use and then reused by every loadWithGlide call, so all site loads share one
     * client and its 3-second timeouts.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }

    /**
     * Size 512 and the images/img folder give the same URL that loadImage builds for a size of 512
     * or more.
     */
    fun preloadFullSize(num: String, context: Context) {
        cacheImageToDisk(num, context, 512, "images/img")
    }

    /**
     * Matches the URL that loadImage builds for any size below 512.
     */
    fun preloadThumbnail(num: String, context: Context) {
        cacheImageToDisk(num, context, 256, "imagesSmall/img")

    }

    /**
     * size both picks the folder and bounds the decoded bitmap. For example, size 256 with radius
     * 16 reads imagesSmall/img, center-crops to 256x256 and passes 16 to a RoundedCorners
     * transform.
     */
    fun loadImage(
        num: String, image: ImageView, context: Context,
        size: Int = 256, radius: Int? = null
    ) {
        val encodedNum = RecipeMarks().formatRecipeNumber(num)
        val imageUrl = buildImageUrl(context, encodedNum, size)
        val options = buildRequestOptions(context, size, radius)

        // encodedNum and size are passed on so the fallback in onLoadFailed can rebuild the file
        // name without encoding again.
        loadWithGlide(imageUrl, image, context, options, encodedNum, size)
    }

    private fun cacheImageToDisk(
        num: String, context: Context,
        size: Int, folder: String
    ) {
        val encodedNum = RecipeMarks().formatRecipeNumber(num)
        val url = context.getString(R.string.hostUrl) +
                context.getString(R.string.storageRoot) +
                "$folder$encodedNum.webp"

        // DATA keeps only the downloaded bytes on disk. downloadOnly with submit starts a
        // background request that has no target view, and its result is never waited on.
        val requestOptions = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .override(size, size)
        Glide.with(context)
            .downloadOnly()
            .apply(requestOptions)
            .load(url)
            .submit()
    }

    private fun buildRequestOptions(
        context: Context,
        size: Int,
        radius: Int?
    ): RequestOptions {
        // PREFER_RGB_565 uses 2 bytes per pixel instead of 4. A 256x256 image therefore takes
        // 131,072 bytes rather than 262,144. ALL caches both the source and the transformed
        // result.
        val options = RequestOptions()
            .placeholder(ContextCompat.getDrawable(context, R.drawable.placeholder))
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
            .set(Downsampler.ALLOW_HARDWARE_CONFIG, true)
            .override(size, size)
        // A null radius leaves the corners square.
        if (radius != null) {
            options.transform(RoundedCorners(radius))
        }
        return options
    }

    private fun buildImageUrl(context: Context, num: String, size: Int): String {
        val base = context.getString(R.string.hostUrl) +
                context.getString(R.string.storageRoot)
        // The boundary is inclusive: size 512 reads images/img and size 511 reads imagesSmall/img.
        val path = if (size >= 512) "images/img" else "imagesSmall/img"
        return "$base$path$num.webp"
    }

    /**
     * Glide.with rejects a destroyed activity, so this check runs before each load. An activity
     * counts as alive only while it is neither destroyed nor finishing. Any other non-null
     * context, such as an application context, counts as alive.
     */
    private fun isContextAlive(context: Context?): Boolean{
        return when (context) {
            is Activity -> !context.isDestroyed && !context.isFinishing
            is FragmentActivity -> !context.isDestroyed
            else -> context != null
        }
    }

    private fun loadWithGlide(
        url: String, image: ImageView, context: Context,
        options: RequestOptions, encodedNum: String, size: Int
    ) {
        if (!isContextAlive(context)) return

        // Glide.get returns the process-wide Glide instance. Replacing its GlideUrl handler
        // therefore routes every later GlideUrl load through this OkHttp client, not only this
        // one.
        val factory = OkHttpUrlLoader.Factory(httpClient)
        Glide.get(context)
            .registry
            .replace(com.bumptech.glide.load.model.GlideUrl::class.java, InputStream::class.java, factory)

        // The 50x50 thumbnail request for the same URL can show a low-resolution image before the
        // full one arrives.
        Glide.with(context)
            .asBitmap()
            .apply(options)
            .thumbnail(Glide.with(context).asBitmap().load(com.bumptech.glide.load.model.GlideUrl(url)).override(50, 50))
            .load(com.bumptech.glide.load.model.GlideUrl(url))
            .listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap, model: Any, target: com.bumptech.glide.request.target.Target<Bitmap>?, dataSource: com.bumptech.glide.load.DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the bitmap on the view as usual.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: com.bumptech.glide.request.target.Target<Bitmap>, isFirstResource: Boolean
                ): Boolean {
                    // The fallback runs only when Glide supplies an exception object. Returning
                    // false keeps Glide's normal failure handling for the target.
                    e?.let {
                        Firebase.crashlytics.recordException(it.fillInStackTrace())
                        Firebase.crashlytics.setCustomKey("message: (FROM SITE)", it.message ?: "")
                        // Applies the same size rule as buildImageUrl, so the fallback path holds
                        // the same folder and file name as the site URL.
                        val fallback = context.getString(R.string.fallbackUrl) +
                                "${if (size >= 512) "images/img" else "imagesSmall/img"}$encodedNum.webp"
                        loadFromStorage(fallback, image, context, options)
                    }
                    return false
                }
                
            })
            .into(image)
    }


    /**
     * url is resolved as a path in the default storage bucket. downloadUrl then completes
     * asynchronously with a fetchable URI, and the original options are reused so the fallback
     * image looks the same.
     */
    private fun loadFromStorage(
        url: String, view: ImageView,
        context: Context, request: RequestOptions
    ) {
        val storageRef = FirebaseStorage.getInstance().reference.child(url)
        storageRef.downloadUrl
            .addOnSuccessListener { uri -> loadUriImage(context, request, view, uri) }
            .addOnFailureListener { logStorageError(it) }
    }

    private fun loadUriImage(
        context: Context, request: RequestOptions,
        view: ImageView, uri: Uri
    ) {
        // The URI arrives after an asynchronous call, so the context may have been destroyed in
        // the meantime and is checked again.
        if (isContextAlive(context)) {
            Glide.with(context).asBitmap()
                .apply(request)
                .thumbnail((Glide.with(context).asBitmap().load(uri).override(50, 50)))
                .load(uri).into(view)
        }
    }

    private fun logStorageError(exception: Exception) {
        Firebase.crashlytics.recordException(exception)
        // This key differs from the one used for site failures, so the two sources can be told
        // apart in a report.
        Firebase.crashlytics.setCustomKey("message: (FROM FIREBASE)", exception.message ?: "")
    }

    /**
     * Each connect, read and write step may take at most 3 seconds. A stalled site request
     * therefore fails, which leads on to the Storage fallback.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()

    }
}
