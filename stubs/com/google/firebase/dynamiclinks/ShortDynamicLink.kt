// Stand-in for Firebase Dynamic Links' short link (a Google service that cannot be had here); none is ever made.
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri?
}
