/*
 * Provides a small coroutine runtime for hand-written bodies, along with adapters to
 * kotlinx.coroutines. A SuspendLambda builds a fresh copy through create on each invoke, runs
 * invokeSuspend, and passes that result, or a thrown exception, to its completion unless the body
 * returned the suspension marker. callSuspend lets a suspend block be called with an explicit
 * continuation and returns either its value or the marker. CancellableContinuationImpl stores the
 * first resume and hands it either to getResult or to its delegate, whichever comes second.
 * Builders casts a CoroutineBody to a suspend receiver lambda for launch and withContext.
 */
package unnamed

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED as SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch as launchJob
import kotlinx.coroutines.withContext as withContextOf
import kotlinx.coroutines.delay as delayFor
import kotlinx.coroutines.flow.firstOrNull as firstOf

/**
 * Builders casts this type to suspend CoroutineScope.() -> Unit, so a body must take the scope
 * first and the continuation second.
 */
typealias CoroutineBody = Function2<CoroutineScope?, Continuation<*>?, Any?>
typealias ResumableContinuation = Continuation<Any?>

/** Runs a suspend block against an explicit continuation: its value, or the suspension marker. */
@Suppress("UNCHECKED_CAST")
fun callSuspend(continuation: Continuation<*>, block: suspend () -> Any?): Any? =
  block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

/** A coroutine body whose completion is resumed with what invokeSuspend gives back. */
abstract class SuspendLambda(
  val arity: Int,
  private val completion: Continuation<*>?,
) : Continuation<Any?> {
  // Without a completion there is no Job or dispatcher, so nothing cancels or moves the body.
  override val context: CoroutineContext
    get() = completion?.context ?: EmptyCoroutineContext

  abstract fun create(value: Any?, completion: Continuation<*>?): Continuation<*>

  abstract fun invokeSuspend(result: Any?): Any?

  /** Each invoke runs a fresh instance from create. */
  open fun invoke(scope: CoroutineScope?, completion: Continuation<*>?): Any? =
    (create(scope, completion) as SuspendLambda).invokeSuspend(Unit)

  @Suppress("UNCHECKED_CAST")
  override fun resumeWith(result: Result<Any?>) {
    // A failed Result goes in as it is, so that throwOnFailure rethrows it.
    val outcome = try {
      // A success passes its plain value, a failure passes the Result itself.
      val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
      // The body has already handed a continuation elsewhere, so resuming completion now would
      // resume it twice.
      if (value === SUSPENDED) return
      Result.success(value)
    } catch (e: Throwable) {
      Result.failure(e)
    }
    (completion as Continuation<Any?>).resumeWith(outcome)
  }
}

object CoroutineSingletons {
  /**
   * The same object as the intrinsic marker, so === checks against either one agree.
   */
  val COROUTINE_SUSPENDED: Any = SUSPENDED
}

object ResultKt {
  fun throwOnFailure(result: Any?) {
    // Values that are not a Result, null included, pass; a successful Result is ignored and a
    // failed one rethrows its exception.
    if (result is Result<*>) result.getOrThrow()
  }
}

fun ResultFailure(e: Throwable): Result<Any?> = Result.failure(e)

object Errors {
  fun illegalState(message: String) {
    throw IllegalStateException(message)
  }
}

object WhenErrors {
  fun noBranchMatched() {
    throw NoWhenBranchMatchedException()
  }
}

object ContinuationIntrinsics {
  /**
   * Wraps the continuation with the dispatcher of its context, if there is one, so that resumes go
   * through that dispatcher.
   */
  fun intercepted(c: Continuation<*>): Continuation<*> = c.intercepted()
}

/**
 * A continuation that may be resumed before or after getResult(). Mode 1 ties it to the Job of its
 * delegate: cancelling that Job resumes it with a CancellationException.
 */
class CancellableContinuationImpl(
  private val resumeMode: Int,
  private val delegate: Continuation<*>,
) : Continuation<Any?> {
  /**
   * Set by the first resume only; later resumes are dropped.
   */
  private var outcome: Result<Any?>? = null
  /**
   * True once getResult has returned the marker. Only then does resumeWith forward to the
   * delegate; otherwise getResult returns the stored value itself, so the result is never
   * delivered both ways.
   */
  private var waiting = false
  private var handler: ((Throwable?) -> Unit)? = null

  override val context: CoroutineContext
    get() = delegate.context

  @OptIn(InternalCoroutinesApi::class)
  fun initCancellability() {
    if (resumeMode != 1) return
    // onCancelling = true fires as soon as the Job starts cancelling; a null cause means normal
    // completion and is ignored.
    context[Job]?.invokeOnCompletion(onCancelling = true) { cause -> if (cause != null) cancel(cause) }
  }

  fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
    // The handler is stored and the check made under one lock, so a racing cancel either sees the
    // handler or is seen here; the handler then runs outside the lock.
    val cancelled = synchronized(this) {
      this.handler = handler
      outcome?.exceptionOrNull() as? CancellationException
    }
    if (cancelled != null) handler(cancelled)
  }

  /** The value (or its exception) when already resumed, else the suspension marker. */
  fun getResult(): Any? = synchronized(this) {
    // Example: when no resume has happened yet, this returns the marker and sets waiting, so the
    // next resumeWith forwards to the delegate.
    val done = outcome ?: return@synchronized SUSPENDED.also { waiting = true }
    // Rethrows a stored failure to the caller.
    done.getOrThrow()
  }

  @Suppress("UNCHECKED_CAST")
  override fun resumeWith(result: Result<Any?>) {
    synchronized(this) {
      if (outcome != null) return
      outcome = result
      // Before getResult has suspended, the result is only stored so that getResult can return it.
      if (!waiting) return
    }
    (delegate as Continuation<Any?>).resumeWith(result)
  }

  private fun cancel(cause: Throwable) {
    // Other causes are wrapped so that the delegate always sees a CancellationException, with the
    // original kept as its cause.
    val error = cause as? CancellationException ?: CancellationException(cause.message).apply { initCause(cause) }
    // Once resumed, cancel does nothing and the handler never runs.
    val onCancel = synchronized(this) { if (outcome != null) return else handler }
    // The handler runs before the failure is delivered.
    onCancel?.invoke(error)
    resumeWith(Result.failure(error))
  }
}

object Builders {
  @Suppress("UNCHECKED_CAST")
  fun launch(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: CoroutineStart?,
    block: CoroutineBody,
    mask: Int,
  ): Job = scope.launchJob(
    context ?: EmptyCoroutineContext,
    start ?: CoroutineStart.DEFAULT,
    block as suspend CoroutineScope.() -> Unit,
  )

  @Suppress("UNCHECKED_CAST")
  fun withContext(context: CoroutineContext, block: CoroutineBody, continuation: Continuation<*>): Any? =
    callSuspend(continuation) { withContextOf(context, block as suspend CoroutineScope.() -> Any?) }
}

object IoDispatcher {
  val dispatcher = Dispatchers.IO
}

object Delays {
  /**
   * Returns the marker while waiting; kotlinx returns at once for ms of 0 or less.
   */
  fun delay(ms: Long, c: Continuation<*>): Any? = callSuspend(c) { delayFor(ms) }
}

object Durations {
  /**
   * Truncates toward zero: 1.9 ms gives 1.
   */
  fun toMillis(d: Duration): Long = d.inWholeMilliseconds
}

object Flows {
  /**
   * null means either an empty flow or a null first element.
   */
  fun firstOrNull(flow: Flow<*>, c: Continuation<*>): Any? = callSuspend(c) { flow.firstOf() }
}

object Sequences {
  fun <T> toList(seq: Sequence<T>): List<T> = seq.toList()
}

/** The items whose predicate result equals sendWhen. */
class FilteredSequence<T>(
  private val sequence: Sequence<T>,
  private val sendWhen: Boolean,
  private val predicate: (T) -> Boolean,
) : Sequence<T> {
  /**
   * Lazy, so each iterator() call runs the predicate again; with sendWhen false it yields the
   * complement.
   */
  override fun iterator() = sequence.filter { predicate(it) == sendWhen }.iterator()
}

object Flags {
  /**
   * The infix and binds tighter than !=, so this is (mask and bit) != 0. Example: mask 3 with bit
   * 2 gives true, with bit 4 false.
   */
  fun has(mask: Int, bit: Int) = mask and bit != 0
}

object Logger {
  fun log(tag: String, message: String) {
    Log.d(tag, message)
  }
}
