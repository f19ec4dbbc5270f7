/*
 * Tests under Robolectric and the kotlinx test scheduler that kinds which wait on something stay
 * suspended until it happens. runCurrent runs only the work already due, so assertions placed
 * between runCurrent calls see each coroutine mid-wait and then after it resumes.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaitTest {
  @Test
  fun kind0WaitsForTheHostAndLeavesItWhenCancelled() = runTest {
    val host = ListenerHost()
    val fired = Builders.launch(this, null, null, SuspendStateLambda(0, null, host), 3)
    runCurrent()
    // While kind 0 waits, exactly one listener is registered on the host.
    assertEquals(1, host.listeners.size)
    host.fireListeners()
    runCurrent()
    // Firing the listeners must complete the job normally and leave no listener behind.
    assertTrue(fired.isCompleted && !fired.isCancelled && host.listeners.isEmpty())
    // backgroundScope is cancelled when runTest ends instead of being waited on.
    val cancelled = Builders.launch(backgroundScope, null, null, SuspendStateLambda(0, null, host), 3)
    runCurrent()
    cancelled.cancel()
    runCurrent()
    // Cancelling the wait must also unregister its listener.
    assertTrue(cancelled.isCompleted && cancelled.isCancelled && host.listeners.isEmpty())
  }

  @Test
  fun jobKindsCompleteWithTheirJob() = runTest {
    val deferred = CompletableDeferred<Int>()
    val state = JobState(deferred)
    // Kinds 1, 10 and 11 reach the deferred through one shared JobState; kind 19 takes the
    // deferred directly.
    val receivers = mapOf(1 to state, 10 to JobOwner(state), 11 to TaskHost(state), 19 to DeferredJob(deferred))
    val waits = receivers.map { (kind, receiver) -> async { runJob(kind, receiver) } }
    runCurrent()
    assertTrue(waits.none { it.isCompleted })
    deferred.complete(7)
    // The first three kinds yield Unit; kind 19 yields the deferred's value, 7.
    assertEquals(listOf(Unit, Unit, Unit, 7), waits.awaitAll())
    val failed = CompletableDeferred<Int>().apply { completeExceptionally(IOException("failed job")) }
    val error = runCatching { runJob(19, DeferredJob(failed)) }.exceptionOrNull()
    // A failed deferred makes kind 19 rethrow the same IOException, unwrapped.
    assertEquals("failed job", (error as IOException).message)
  }

  @Test
  fun kind13SendsAndWaitsWhileTheChannelIsFull() = runTest {
    // Capacity 1 lets the first send fill the buffer and return, while the second send suspends
    // until a receive frees the slot.
    val channel = Channel<Signal>(1)
    runJob(13, SignalSink(channel))
    val second = async { runJob(13, SignalSink(channel)) }
    runCurrent()
    assertFalse(second.isCompleted)
    assertEquals(Signal.DEFAULT, channel.receive())
    second.await()
    assertEquals(Signal.DEFAULT, channel.receive())
  }

  @Test
  fun blockKindsRunTheirBlock() = runTest {
    val ran = ArrayList<Any>()
    runJob(15, PendingTask { delay(10); ran += 15 })
    val starter = StartableBlock { self -> delay(10); ran += self }
    runJob(20, starter)
    runJob(21, SequentialJob { delay(10); ran += 21 })
    // Kind 20 passes the StartableBlock to its own block, so starter itself lands in the list.
    assertEquals(listOf(15, starter, 21), ran)
  }
}
