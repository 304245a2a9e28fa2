/*
 * Suspends the calling coroutine until a Play Services task finishes, then resumes it with the
 * task's result, rethrows its failure, or cancels the coroutine if the task is cancelled.
 */
package com.melmevan.translator.core.translate

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Await a Google Play Services [Task]. */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    addOnCanceledListener { cont.cancel() }
}
