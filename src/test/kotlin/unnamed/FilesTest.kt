/*
 * Robolectric tests for four jobs: kind 2 hands an asset's Uri to its handler on an IO thread,
 * kind 9 copies a file into a pipe, kind 12 turns the watcher's pending events into change
 * payloads after the debounce delay, and kind 18 sends a library event only when the media rows
 * change.
 */
package unnamed

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.AutoCloseInputStream
import android.os.ParcelFileDescriptor.AutoCloseOutputStream
import android.provider.MediaStore.MediaColumns
import expo.modules.filesystem.FileSystemWatcher
import expo.modules.filesystem.WatchEventPayload
import expo.modules.filesystem.WatchEventType.CREATED
import expo.modules.filesystem.WatchEventType.DELETED
import expo.modules.filesystem.WatchEventType.MODIFIED
import expo.modules.filesystem.WatchEventType.RENAMED
import expo.modules.medialibrary.next.objects.asset.Asset
import expo.modules.medialibrary.next.objects.wrappers.MediaType
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.RawWatchEvent.Type.CREATE
import unnamed.RawWatchEvent.Type.DELETE
import unnamed.RawWatchEvent.Type.MODIFY
import unnamed.RawWatchEvent.Type.MOVED_FROM
import unnamed.RawWatchEvent.Type.MOVED_TO

@RunWith(RobolectricTestRunner::class)
class FilesTest {
  @Test
  fun kind2HandlesTheUriOnAnIoThread() = runBlocking {
    val seen = ArrayList<String>()
    val handler = UriHandler { uri -> seen += "$uri ${Thread.currentThread().name}" }
    for (variant in 0..1) {
      // Variants 0 and 1 cover both task kinds that Task describes.
      assertEquals(Unit, runJob(2, Asset(Task(variant, handler, Uri.parse("content://media/$variant")))))
    }
    assertEquals(listOf("content://media/0", "content://media/1"), seen.map { it.substringBefore(' ') })
    // Dispatchers.IO runs on the shared DefaultDispatcher worker threads, so the thread name shows
    // the switch to IO.
    assertTrue(seen.all { "DefaultDispatcher-worker" in it })
  }

  @Test
  fun kind9WritesTheFileIntoThePipe() = runBlocking {
    val file = File.createTempFile("kind9", ".txt").apply { deleteOnExit(); writeText("piped bytes") }
    val (read, write) = ParcelFileDescriptor.createPipe()
    runJob(9, FileWriteTask(file, AutoCloseOutputStream(write)))
    // The write closes the pipe's output, so readText reaches end of stream.
    assertEquals("piped bytes", AutoCloseInputStream(read).reader().readText())
  }

  @Test
  fun kind12PairsRenamesAndSendsAnEventPerBit() = runTest {
    val events = ArrayList<WatchEventPayload>()
    val watcher = FileSystemWatcher(File("/w"), 100.milliseconds) { name, payload ->
      assertEquals("change", name)
      events += payload
    }
    fun record(path: String, vararg types: RawWatchEvent.Type) {
      // Events gather per path; only "d" is marked as a directory.
      watcher.pendingEvents.getOrPut(path) { ArrayList() } += types.map { RawWatchEvent(it, path == "d") }
      if (MOVED_FROM in types) watcher.movedFrom += MoveEvent(path, false)
    }
    fun debounce() {
      // Kind 12 is launched on the test scope, and its Job is stored where the watcher keeps it.
      watcher.debounceJob = Builders.launch(this, null, null, SuspendStateLambda(12, null, watcher), 3)
    }
    record("a", MOVED_FROM)
    record("b", MOVED_FROM)
    record("c", MOVED_TO, MODIFY)
    debounce()
    // At 99 ms nothing has been sent, so events recorded now still join this batch.
    advanceTimeBy(99)
    record("d", CREATE, MODIFY)
    record("e", DELETE)
    // Leaves an empty event list for "g".
    record("g")
    advanceTimeBy(2)
    // a's MOVED_FROM pairs with c, the only MOVED_TO, giving 64|128|2 = 194 with target /w/c, and
    // c sends nothing of its own; b is unpaired, so 64 with no target; d gets CREATE|MODIFY = 258
    // and one payload per set bit; e gives DELETE 512; the empty g, with mask 0, still gives
    // MODIFIED.
    assertEquals(
      listOf(
        WatchEventPayload(RENAMED, "/w/a", false, 194, "/w/c", false),
        WatchEventPayload(RENAMED, "/w/b", false, 64, null, null),
        WatchEventPayload(CREATED, "/w/d", true, 258, null, null),
        WatchEventPayload(MODIFIED, "/w/d", true, 258, null, null),
        WatchEventPayload(DELETED, "/w/e", false, 512, null, null),
        WatchEventPayload(MODIFIED, "/w/g", false, 0, null, null),
      ),
      events,
    )
    // Once sent, pending events, movedFrom and the job are cleared, so the next batch starts
    // empty.
    assertTrue(watcher.pendingEvents.isEmpty() && watcher.movedFrom.isEmpty() && watcher.debounceJob == null)
    events.clear()
    record("late", DELETE)
    debounce()
    // A new job sends after its own 100 ms.
    advanceTimeBy(101)
    assertEquals(listOf(WatchEventPayload(DELETED, "/w/late", false, 512, null, null)), events)
  }

  @Test
  fun kind18SendsWhenTheRowsChange() = runBlocking {
    val app = RuntimeEnvironment.getApplication()
    // Backed by a Job so that the launched kind 18 children can be joined.
    val scope = CoroutineScope(Job())
    val sent = ArrayList<String>()
    val module = MediaLibraryModule(app, scope) { name, body -> sent += "$name ${body.getBoolean("hasIncrementalChanges", true)}" }
    MediaLibraryObservers(module).observe(MediaType.IMAGE)
    val uri = MediaType.IMAGE.uri
    val row = app.contentResolver.insert(uri, ContentValues().apply { put(MediaColumns.DATE_MODIFIED, 100L) })!!
    // The test expects a send for the first change and for the change to 200, but none for the
    // repeated 100.
    for (modified in listOf(100L, 100L, 200L)) {
      app.contentResolver.update(row, ContentValues().apply { put(MediaColumns.DATE_MODIFIED, modified) }, null, null)
      app.contentResolver.notifyChange(uri, null)
      // The observer's Handler is on the main looper, so idling it delivers onChange, which
      // launches kind 18; joining the children waits for that coroutine.
      shadowOf(Looper.getMainLooper()).idle()
      scope.coroutineContext[Job]!!.children.toList().joinAll()
    }
    // getBoolean defaults to true here, so each false shows that the key was sent.
    assertEquals(listOf("mediaLibraryDidChange false", "mediaLibraryDidChange false"), sent)
  }
}
