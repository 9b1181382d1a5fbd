// Stand-in for Firebase Auth (a sign-in service that cannot be had here): signed out at start; an
// e-mail sign-in or registration with a non-empty e-mail and password succeeds.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    private val listeners = ArrayList<AuthStateListener>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        handler.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn(email, password)

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn(email, password)

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /**
     * Any non-blank e-mail with any non-empty password succeeds, and the same e-mail always gives
     * the same uid. Real Firebase Auth checks the password against the stored account, and
     * registration fails for an e-mail already in use.
     */
    private fun signIn(email: String, password: String): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        handler.post {
            if (email.isBlank() || password.isEmpty()) {
                source.setException(FirebaseAuthException("The e-mail and password must not be empty."))
            } else {
                val user = FirebaseUser(
                    UUID.nameUUIDFromBytes(email.trim().lowercase().toByteArray()).toString().replace("-", ""),
                    email.trim(), email.trim().substringBefore('@'), null
                )
                currentUser = user
                notifyListeners()
                source.setResult(AuthResult(user))
            }
        }
        return source.task
    }

    private fun notifyListeners() {
        listeners.toList().forEach { l -> handler.post { if (l in listeners) l.onAuthStateChanged(this) } }
    }

    companion object {

        @JvmStatic
        fun getInstance(): FirebaseAuth =
            FirebaseApp.getInstance().component(FirebaseAuth::class.java) { FirebaseAuth() }
    }
}

class FirebaseUser(val uid: String, val email: String?, val displayName: String?, val photoUrl: Uri?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuthException(message: String) : Exception(message)
