package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel

/** Holds listeners until fireListeners() calls each one. */
class ListenerHost {
  val listeners: MutableCollection<() -> Unit> = CopyOnWriteArrayList()

  fun fireListeners() {
    for (listener in listeners) listener()
  }
}

/** Fired, takes itself off the host's listeners and resumes the waiting coroutine. */
class ResumingListener(
  private val continuation: Continuation<Any?>,
  private val host: ListenerHost,
  private val value: Any?,
) : () -> Unit {
  override fun invoke() {
    host.listeners.remove(this)
    continuation.resumeWith(Result.success(value))
  }
}

/** Cancellation handler; kind 2 takes the listener off the host. */
class HostAction(
  private val host: ListenerHost,
  private val kind: Int,
  private val listener: Any?,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    if (kind == 2) host.listeners.remove(listener)
  }
}

interface ChildJobHandle

/** Wraps a kotlinx Deferred for code that waits on it with an explicit continuation. */
open class JobState(val deferred: Deferred<*>) : ChildJobHandle {
  fun join(c: Continuation<*>): Any? = callSuspend(c) { deferred.join() }

  fun awaitValue(c: Continuation<*>): Any? = callSuspend(c) { deferred.await() }
}

class DeferredJob(deferred: Deferred<*>) : JobState(deferred)

class JobOwner(val job: JobState)

class TaskHost(val job: JobState)

enum class Signal { DEFAULT }

class SignalSink(val channel: SendChannel<Signal>) {
  fun send(signal: Signal, c: Continuation<*>): Any? = callSuspend(c) { channel.send(signal) }
}

class PendingTask(private val block: suspend () -> Any?) {
  fun run(c: Continuation<*>): Any? = callSuspend(c, block)
}

class SequentialJob(private val block: suspend () -> Any?) {
  fun run(c: Continuation<*>): Any? = callSuspend(c, block)
}

/** A block that is handed its own StartableBlock when it starts. */
class StartableBlock(body: suspend (StartableBlock) -> Any?) {
  @Suppress("UNCHECKED_CAST")
  val block = body as (StartableBlock, Continuation<*>) -> Any?
}
