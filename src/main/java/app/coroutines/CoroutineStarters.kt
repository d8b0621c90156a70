/*
 * Starts coroutines through the context's continuation interceptor with cancellable resumption,
 * using kotlinx's internal resumeCancellableWith, hence the opt-in to InternalCoroutinesApi. Both
 * starters share resumeWithException: any throw while creating, intercepting or dispatching the
 * start goes first to the completion continuation and then on to the caller.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes with the failure and rethrows it.
 */
private fun Continuation<*>.resumeWithException(e: Throwable) {
    // The completion receives the failure first, and the exception then still propagates to the
    // caller.
    resumeWith(Result.failure(e))
    throw e
}

/**
 * Starts coroutine in an interceptor-respecting cancellable manner.
 */

fun Continuation<Unit>.startCoroutineCancellable(completion: Continuation<*>) {
    try {
        // The receiver is itself the continuation to start; completion is used only to report a
        // failure of the start.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // If intercepting or dispatching the start throws, completion is completed with that failure and
        // the exception is rethrown.
        completion.resumeWithException(e)
    }
}

/**
 * Starts coroutine in an interceptor-respecting cancellable manner.
 */

fun <R, T> (suspend R.() -> T).startCoroutineWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        // createCoroutineUnintercepted builds the coroutine without running it, and onCancellation
        // is handed on to the cancellable resumption.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(
            Result.success(Unit),
            onCancellation
        )
    } catch (e: Throwable) {
        // A failure while creating or starting is delivered to completion, then rethrown.
        completion.resumeWithException(e)
    }
}
