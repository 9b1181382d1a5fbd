// Stand-in for Firebase Dynamic Links' received link (a Google service that cannot be had here): the link is the intent's data.
package com.google.firebase.dynamiclinks

import android.content.Context
import android.content.Intent
import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?) {
    /** No app update is ever asked for. */
    fun getUpdateAppIntent(context: Context): Intent? = null
}
