// Stand-in for Expo's file-system watcher (expo-file-system): the state this project's debounce works on.
package expo.modules.filesystem

import java.io.File
import kotlin.time.Duration
import kotlinx.coroutines.Job
import unnamed.AggregatedWatchEvent
import unnamed.MoveEvent
import unnamed.RawWatchEvent

enum class WatchEventType { CREATED, MODIFIED, DELETED, RENAMED }

data class WatchEventPayload(
  val type: WatchEventType,
  val path: String?,
  val isDirectory: Boolean,
  val mask: Int,
  val newPath: String?,
  val newIsDirectory: Boolean?,
)

/**
 * Watches [folder]: w is the debounce, y the lock, B each path's recorded events, C the moved-away
 * paths, A the pending debounce job.
 */
class FileSystemWatcher(
  private val folder: File,
  val w: Duration,
  private val listener: (String, WatchEventPayload) -> Unit,
) {
  val y = Any()
  val B = LinkedHashMap<String, MutableList<RawWatchEvent>>()
  val C = ArrayList<MoveEvent>()
  var A: Job? = null

  /** The path as listeners see it; null is the folder itself. */
  fun J0(path: String?): String = File(folder, path ?: "").path

  fun D0(name: String, payload: WatchEventPayload) = listener(name, payload)

  companion object {
    fun K0(path: String, aggregated: List<AggregatedWatchEvent>) =
      aggregated.filter { it.path == path }.fold(0) { mask, event -> mask or event.mask }
  }
}
