/*
 * Checks the SuspendStateLambda contract: each invoke runs its own copy, an unknown label fails
 * through completion, and a failed resume reaches completion unchanged.
 */
package unnamed

import expo.modules.audio.InterruptionMode
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContractTest {
  private val results = ArrayList<Result<Any?>>()
  /**
   * Collects each Result that a lambda hands to its completion.
   */
  private val completion = Continuation<Any?>(EmptyCoroutineContext) { results += it }

  @Test
  fun eachInvokeRunsAFreshInstance() {
    val gate = CompletableDeferred<Unit>()
    val lambda = SuspendStateLambda(15, null, PendingTask { gate.await() })
    assertSame(COROUTINE_SUSPENDED, lambda.invoke(null, completion))
    assertSame(COROUTINE_SUSPENDED, lambda.invoke(null, completion))
    // Both invokes ran copies made by create, so this instance's label stays 0.
    assertEquals(0, lambda.label)
    gate.complete(Unit)
    // Completing the gate resumes both suspended copies, and each one resumes completion with
    // Unit.
    assertEquals(listOf(Result.success(Unit), Result.success(Unit)), results)
    val controller = AudioPlaybackController(CoroutineScope(EmptyCoroutineContext), InterruptionMode.DO_NOT_MIX, true, InterruptionBehavior.RESUME)
    // With a controller as its second argument, create yields kind 5, with the given number kept
    // as the label.
    val focus = SuspendStateLambda(-2, controller, null).create(null, completion) as SuspendStateLambda
    assertEquals(listOf(5, -2), listOf(focus.kind, focus.label))
  }

  @Test
  fun resumeAtAnUnknownLabelFails() {
    for (kind in (0..21).filter { it !in setOf(5, 6, 18) }) {
      // Every kind from 0 to 21 except 5, 6 and 18 rejects label 2 with an IllegalStateException,
      // delivered through completion rather than thrown.
      SuspendStateLambda(kind, completion, null).apply { label = 2 }.resumeWith(Result.success(Unit))
      val error = results.removeAt(0).exceptionOrNull()
      assertEquals("kind $kind", "call to 'resume' before 'invoke' with coroutine", (error as IllegalStateException).message)
    }
  }

  @Test
  fun failedResumeReachesTheCaller() {
    val failure = IOException("lost")
    // The failure resumed at label 1 reaches completion as the same exception object.
    SuspendStateLambda(1, completion, null).apply { label = 1 }.resumeWith(Result.failure(failure))
    assertSame(failure, results.single().exceptionOrNull())
  }
}
