/*
 * Lets coroutines await Play services Task objects. await hands off to awaitInternal, which
 * resolves an already finished task without suspending. Otherwise it suspends until a completion
 * listener resumes the coroutine with the result, the exception, or a cancellation.
 */
package tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends the current coroutine until the task is complete. Returns the result when successful,
 * and throws an exception on failure.
 */
suspend fun <T> Task<T>.await(): T {
  return awaitInternal(null)
}

private suspend inline fun <T> Task<T>.awaitInternal(
    cancellationTokenSource: CancellationTokenSource?
): T {
  // A finished task is handled at once. Its exception is rethrown, a cancelled task throws
  // CancellationException, and otherwise the result is returned.
  if (isComplete) {
    val e = exception
    return if (e == null) {
      if (isCanceled) {
        throw CancellationException("Task $this was cancelled normally.")
      } else {
        result
      }
    } else {
      throw e
    }
  }

  return suspendCancellableCoroutine { cont ->
    addOnCompleteListener(
        Executor { runnable ->
          runnable.run()
        },
        {
          // The direct executor runs this on whatever thread completes the task. A cancelled task
          // cancels the coroutine instead of resuming it.
          val e = it.exception
          if (e == null) {
            if (it.isCanceled) cont.cancel() else cont.resume(it.result)
          } else {
            cont.resumeWithException(e)
          }
        }
    )

    // await passes null, so cancelling the coroutine does not cancel the underlying task.
    if (cancellationTokenSource != null) {
      cont.invokeOnCancellation {
        cancellationTokenSource.cancel()
      }
    }
  }
}
