/*
 * Robolectric tests of three library pieces: an operator that drops consecutive repeats from a
 * cold flow, cancellable coroutine start including a throwing interceptor, and the
 * multiple-permission contract's immediate answer and result parsing. A local toList collects a
 * flow under runBlocking, so the list is complete when returned.
 */
package app.flow

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import app.coroutines.startCoroutineCancellable
import contract.RequestMultiplePermissions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private fun <T> Flow<T>.toList(): List<T> = runBlocking {
        val values = ArrayList<T>()
        collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) { values.add(value) }
        })
        values
    }

    @Test
    fun distinctUntilChangedDropsRepeatsAndEachCollectRunsTheBlock() {
        var runs = 0
        // The block counts its runs, so the test can show that each collect reruns it.
        val numbers = flow { runs++; emit(1); emit(1); emit(2); emit(1) }
        // Only the second 1 repeats its predecessor, so 1,1,2,1 becomes 1,2,1; the 1 after 2 is
        // kept.
        assertEquals(listOf(1, 2, 1), numbers.distinctUntilChanged().toList())
        assertEquals(listOf(1, 1, 2, 1), numbers.toList())
        // One run for the distinct collect and one for the plain collect.
        assertEquals(2, runs)
    }

    /**
     * Records how the coroutine finished; the optional context lets a test install an interceptor.
     */
    private class Completion(override val context: kotlin.coroutines.CoroutineContext = EmptyCoroutineContext) : Continuation<Unit> {
        var result: Result<Unit>? = null
        override fun resumeWith(result: Result<Unit>) { this.result = result }
    }

    @Test
    fun startCoroutineCancellableRunsTheCoroutineOrHandsTheStartFailureOn() {
        var ran = false
        val done = Completion()
        // The block has run by the time the call returns, and the completion holds a success.
        suspend { ran = true }.createCoroutineUnintercepted(done).startCoroutineCancellable(done)
        assertTrue(ran)
        assertTrue(done.result!!.isSuccess)

        val failure = IllegalStateException("no dispatcher")
        // An interceptor that throws when asked to wrap a continuation makes the start itself
        // fail.
        val broken = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = throw failure
        }
        val failed = Completion(broken)
        val thrown = runCatching { suspend { }.createCoroutineUnintercepted(failed).startCoroutineCancellable(failed) }
        assertSame(failure, thrown.exceptionOrNull())
        // The same exception is both thrown to the caller and handed to the completion.
        assertSame(failure, failed.result!!.exceptionOrNull())
    }

    @Test
    fun requestMultiplePermissionsAnswersAtOnceWhenGrantedAndParsesAResult() {
        val app = RuntimeEnvironment.getApplication()
        val contract = RequestMultiplePermissions()
        val both = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Null while either permission is missing.
        assertNull(contract.getSynchronousResult(app, both))
        shadowOf(app).grantPermissions(*both)
        assertEquals(mapOf(both[0] to true, both[1] to true), contract.getSynchronousResult(app, both)!!.valueSynchronous)

        // Parallel arrays of permission names and grant codes, in the shape a permission request
        // returns them.
        val result = Intent()
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", both)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(mapOf(both[0] to true, both[1] to false), contract.parseResult(Activity.RESULT_OK, result))
        // A cancelled result gives an empty map even though the intent carries grants.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, result))
    }
}
