/*
 * Robolectric tests that run numbered kinds through runJob and check how each kind turns what its
 * receiver produces into a value, an outcome or a thrown exception. Each test builds a receiver,
 * runs one kind on it and asserts on the result. Several receivers call delay first, so results
 * also arrive after a real suspension and not only synchronously.
 */
package unnamed

import android.graphics.Bitmap
import android.os.OperationCanceledException
import androidx.work.impl.workers.ConstraintTrackingWorker
import androidx.work.impl.workers.ConstraintTrackingWorker.Outcome
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutcomeTest {
  @Test
  fun kind8RunsTheWorkOnlyWhenConstraintsHold() = runBlocking {
    // The constraint lambda captures met, so changing it between the two runs flips the outcome
    // with the same worker.
    var met = true
    val worker = ConstraintTrackingWorker({ met }) {
      delay(1)
      Outcome.SUCCESS
    }
    assertEquals(Outcome.SUCCESS, runJob(8, worker))
    // With the constraints failing, kind 8 is expected to answer RETRY instead of the delegate's
    // SUCCESS.
    met = false
    assertEquals(Outcome.RETRY, runJob(8, worker))
  }

  @Test
  fun kind14MapsThePickerResult() = runBlocking {
    val success = PickerSuccess(emptyList())
    // assertSame checks that kind 14 hands back the very success object, not a copy.
    assertSame(success, runJob(14, suspend { delay(1); success }))
    assertTrue(runCatching { runJob(14, suspend { PickerCancelled }) }.exceptionOrNull() is OperationCanceledException)
    val failure = runCatching { runJob(14, suspend { PickerParseFailure }) }.exceptionOrNull()
    // A parse failure is expected as a PickerException carrying this message.
    assertEquals("Failed to parse PhotoPicker result", (failure as PickerException).message)
  }

  @Test
  fun kind16ReadsTheStoredPreferences() = runBlocking {
    // The temp file is deleted straight away, so the first read sees no stored file and kind 16
    // must yield an empty map.
    val file = File.createTempFile("prefs", ".properties").apply { delete(); deleteOnExit() }
    assertEquals(emptyMap<String, String>(), runJob(16, PreferencesStore(file)))
    // Properties.load parses this line into the single entry theme to dark.
    file.writeText("theme=dark\n")
    assertEquals(mapOf("theme" to "dark"), runJob(16, PreferencesStore(file)))
  }

  @Test
  fun kind17MapsLoadFailuresToCodedExceptions() = runBlocking {
    val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    assertEquals(BitmapResult(bitmap, null), runJob(17, BitmapLoader { bitmap }))
    val coded = CodedException("ERR_CODED", "coded", null)
    // A CodedException is expected to pass through as the same instance.
    assertSame(coded, (runJob(17, BitmapLoader { throw coded }) as BitmapResult).error)
    val cause = IOException("cause")
    val wrapped = (runJob(17, BitmapLoader { throw WrappedException("wrapped", cause) }) as BitmapResult).error!!
    // A WrappedException becomes a coded error with code ERR_UNSPECIFIED_ANDROID_EXCEPTION,
    // keeping its message and cause.
    assertEquals(listOf("ERR_UNSPECIFIED_ANDROID_EXCEPTION", "wrapped", cause), listOf(wrapped.code, wrapped.message, wrapped.cause))
    val late = (runJob(17, BitmapLoader { delay(1); throw IOException("late") }) as BitmapResult).error
    // An IOException thrown after a suspension is expected wrapped in UnexpectedException, with
    // the original as cause.
    assertTrue(late is UnexpectedException && late.cause?.message == "late")
  }
}
