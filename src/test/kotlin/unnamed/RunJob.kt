package unnamed

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Runs a kind the way the file runs its own lambdas: through Builders.withContext. */
suspend fun runJob(kind: Int, receiver: Any?): Any? = suspendCoroutineUninterceptedOrReturn { continuation ->
  Builders.withContext(EmptyCoroutineContext, SuspendStateLambda(kind, null, receiver), continuation)
}
