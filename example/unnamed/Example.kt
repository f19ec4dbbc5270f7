/*
 * Stages a rename and a directory creation for the file watcher, runs its debounce, then sends one
 * player list a transient focus loss followed by a gain, printing the result of each step. The
 * debounce is joined before the focus part starts, so the output of the two parts never
 * interleaves. Each focus change is followed by a yield so that its launched coroutine runs before
 * the players are printed.
 */
package unnamed

import android.media.AudioManager
import expo.modules.audio.BaseAudioPlayer
import expo.modules.audio.InterruptionMode
import expo.modules.audio.ScopeHolder
import expo.modules.filesystem.FileSystemWatcher
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/** Runs two jobs the way the app does: the file-watcher debounce, then a focus loss and gain. */
fun main() = runBlocking {
  val watcher = FileSystemWatcher(File("/sdcard/Notes"), 50.milliseconds) { name, payload -> println("$name: $payload") }
  synchronized(watcher.lock) {
    watcher.pendingEvents["old.txt"] = mutableListOf(RawWatchEvent(RawWatchEvent.Type.MOVED_FROM, false))
    // The MOVED_FROM entry also goes into movedFrom so that kind 12 can pair old.txt with the
    // MOVED_TO of new.txt as one rename, as FilesTest shows for paths a and c.
    watcher.movedFrom += MoveEvent("old.txt", false)
    watcher.pendingEvents["new.txt"] = mutableListOf(RawWatchEvent(RawWatchEvent.Type.MOVED_TO, false))
    watcher.pendingEvents["drafts"] = mutableListOf(RawWatchEvent(RawWatchEvent.Type.CREATE, true))
    watcher.debounceJob = Builders.launch(this, null, null, SuspendStateLambda(12, null, watcher), 3)
  }
  // Waits for kind 12 to send its events and finish before any focus change is made.
  watcher.debounceJob?.join()

  val controller = AudioPlaybackController(this, InterruptionMode.DO_NOT_MIX, true, InterruptionBehavior.RESUME)
  // One playing and one paused player; AudioTest expects the loss to pause and mark only the
  // playing one, and the gain to resume it.
  val players = listOf(true, false).map { playing ->
    BaseAudioPlayer(PlayerImpl().apply { setPlayWhenReady(playing) }, ScopeHolder(this))
  }
  controller.playerList += players
  for ((label, change) in listOf("loss" to AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, "gain" to AudioManager.AUDIOFOCUS_GAIN)) {
    controller.onAudioFocusChange(change)
    // onAudioFocusChange only launches kind 5 on this scope; yield lets runBlocking's single
    // thread run it before the state is read.
    yield()
    println("after focus $label: " + players.map { "playing=${it.isPlaying()} interrupted=${it.interrupted}" })
  }
}
