// Stand-in for AndroidX WorkManager's constraint tracking worker: runs its delegated work when the
// constraints hold, else asks for a retry.
package androidx.work.impl.workers

import kotlin.coroutines.Continuation
import unnamed.callSuspend

class ConstraintTrackingWorker(
  private val constraintsMet: () -> Boolean,
  private val delegate: suspend () -> Outcome,
) {
  enum class Outcome { SUCCESS, FAILURE, RETRY }

  companion object {
    /** The delegated work's outcome, or RETRY; the suspension marker while it runs. */
    fun runDelegatedWork(worker: ConstraintTrackingWorker, continuation: Continuation<*>): Any? =
      callSuspend(continuation) { if (worker.constraintsMet()) worker.delegate() else Outcome.RETRY }
  }
}
