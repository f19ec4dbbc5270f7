/*
 * Collects result and error types for a picker, a file-backed preference store read as a map (kind
 * 16), and a bitmap load that can fail with a coded error.
 */
package unnamed

import android.graphics.Bitmap
import android.net.Uri
import androidx.datastore.core.DataStore
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.Properties

/**
 * Being sealed, a when over it must cover success, cancellation and parse failure.
 */
sealed interface PickerResult

class PickerSuccess(val uris: List<Uri>) : PickerResult

object PickerCancelled : PickerResult

object PickerParseFailure : PickerResult

class PickerException(message: String, cause: Throwable?) : Exception(message, cause)

/** Preferences kept in a file; kind 16 reads them as a map. */
class PreferencesStore(file: File) {
  val dataStore = DataStore(file) { properties -> PreferenceSnapshot(properties) }
}

class PreferenceSnapshot(private val properties: Properties) {
  /**
   * stringPropertyNames also includes defaults with String keys and values; each key maps to its
   * value.
   */
  fun asMap(): Map<String, String> = properties.stringPropertyNames().associateWith(properties::getProperty)
}

class BitmapLoader(val load: suspend () -> Bitmap?)

data class BitmapResult(val bitmap: Bitmap?, val error: CodedException?)

class WrappedException(message: String?, cause: Throwable?) : Exception(message, cause)
