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

/** Watches [folder]: pendingEvents holds each path's recorded events, movedFrom the moved-away paths. */
class FileSystemWatcher(
  private val folder: File,
  val debounce: Duration,
  private val listener: (String, WatchEventPayload) -> Unit,
) {
  val lock = Any()
  val pendingEvents = LinkedHashMap<String, MutableList<RawWatchEvent>>()
  val movedFrom = ArrayList<MoveEvent>()
  var debounceJob: Job? = null

  /** The path as listeners see it; null is the folder itself. */
  fun fullPath(path: String?): String = File(folder, path ?: "").path

  fun sendEvent(name: String, payload: WatchEventPayload) = listener(name, payload)

  companion object {
    fun maskOf(path: String, aggregated: List<AggregatedWatchEvent>) =
      aggregated.filter { it.path == path }.fold(0) { mask, event -> mask or event.mask }
  }
}
