// Stand-in for Firebase Dynamic Links' link (a Google service that cannot be had here): the builder makes a long link from its parts; a short-link request fails.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DynamicLink internal constructor(val uri: Uri) {
    class Builder internal constructor() {
        private var link: Uri? = null
        private var prefix = ""
        private var android: AndroidParameters? = null
        private var social: SocialMetaTagParameters? = null
        private var longLink: Uri? = null

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String) = apply { this.prefix = prefix }

        fun setAndroidParameters(parameters: AndroidParameters) = apply { android = parameters }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters) = apply { social = parameters }

        fun setLongLink(longLink: Uri) = apply { this.longLink = longLink }

        fun buildDynamicLink(): DynamicLink {
            val builder = Uri.parse(prefix).buildUpon().path("/")
            fun put(key: String, value: Any?) {
                if (value != null) builder.appendQueryParameter(key, value.toString())
            }
            put("link", link)
            put("apn", android?.packageName)
            put("amv", android?.minimumVersion)
            put("st", social?.title)
            put("sd", social?.description)
            put("si", social?.imageUrl)
            return DynamicLink(builder.build())
        }

        /** Short links need the link service, which is not here: the task fails. */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> =
            Tasks.forException(IllegalStateException("short dynamic links are not available"))
    }

    class AndroidParameters internal constructor(val packageName: String, val minimumVersion: Int?) {
        class Builder(private val packageName: String) {
            private var minimumVersion: Int? = null

            fun setMinimumVersion(version: Int) = apply { minimumVersion = version }

            fun build() = AndroidParameters(packageName, minimumVersion)
        }
    }

    class SocialMetaTagParameters internal constructor(val title: String?, val description: String?, val imageUrl: Uri?) {
        class Builder {
            private var title: String? = null
            private var description: String? = null
            private var imageUrl: Uri? = null

            fun setTitle(title: String) = apply { this.title = title }

            fun setDescription(description: String) = apply { this.description = description }

            fun setImageUrl(imageUrl: Uri) = apply { this.imageUrl = imageUrl }

            fun build() = SocialMetaTagParameters(title, description, imageUrl)
        }
    }
}
