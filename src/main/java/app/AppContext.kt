package app

import android.content.Context

/** The application context, for code that has no context of its own; ArrayStore sets it at start. */
object AppContext {
    lateinit var instance: Context
}
