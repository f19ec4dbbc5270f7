package unnamed

import android.net.Uri
import android.os.FileObserver
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.withContext

/** An asset's Uri and what to do with it; variant 0 runs as kind 3, any other as kind 4. */
class Task(val variant: Int, val handler: UriHandler, val uri: Uri)

class UriHandler(private val body: suspend (Uri) -> Unit) {
  fun handle(uri: Uri, c: Continuation<*>): Any? = callSuspend(c) { body(uri) }
}

class FileWriteTask(val file: File, val output: ParcelFileDescriptor.AutoCloseOutputStream) {
  companion object {
    /** Copies the file's bytes into the pipe, then closes it. */
    fun write(task: FileWriteTask, file: File, output: ParcelFileDescriptor.AutoCloseOutputStream, c: Continuation<*>): Any? =
      callSuspend(c) {
        withContext(IoDispatcher.dispatcher) {
          output.use { file.inputStream().use { input -> input.copyTo(output) } }
        }
      }
  }
}

/** One path's recorded events, their masks OR-ed. */
class AggregatedWatchEvent(val path: String?, val mask: Int, val isDirectory: Boolean)

/** One FileObserver event; type.mask is its FileObserver bit. */
class RawWatchEvent(val type: Type, val isDirectory: Boolean) {
  enum class Type(val mask: Int) {
    MODIFY(FileObserver.MODIFY),
    MOVED_FROM(FileObserver.MOVED_FROM),
    MOVED_TO(FileObserver.MOVED_TO),
    CREATE(FileObserver.CREATE),
    DELETE(FileObserver.DELETE),
  }
}

class MoveEvent(val path: String, val isDirectory: Boolean)
