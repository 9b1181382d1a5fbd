// Stand-in for Firebase Storage's task type (Google's service cannot be had here): does its work on
// the next main-looper turn and reports through a Play services Task.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

abstract class StorageTask<R> : Task<R>() {
    private val source = TaskCompletionSource<R>()
    private val task = source.task

    /**
     * The work runs on the main thread itself, file copying included, and the task cannot be
     * paused or cancelled. Firebase does transfers off the main thread and offers cancel, pause
     * and progress listeners.
     */
    internal fun run(work: () -> R) {
        mainHandler.post {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
    }

    override fun addOnSuccessListener(listener: OnSuccessListener<in R>): StorageTask<R> =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in R>): StorageTask<R> =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in R>): StorageTask<R> =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): StorageTask<R> =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): StorageTask<R> =
        apply { task.addOnFailureListener(activity, listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): StorageTask<R> =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<R>): StorageTask<R> =
        apply { task.addOnCompleteListener { listener.onComplete(this) } }

    override fun getException(): Exception? = task.exception

    override fun getResult(): R = task.result

    override fun <X : Throwable> getResult(type: Class<X>): R = task.getResult(type)

    override fun isCanceled(): Boolean = task.isCanceled

    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful
}
