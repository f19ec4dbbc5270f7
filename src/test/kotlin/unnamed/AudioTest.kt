/*
 * Robolectric tests for kind 5 focus handling, the kind 6 connect timeout and kind 7 input-device
 * lookup. focus builds a controller, lets the test apply its settings, reports one change and runs
 * the scheduler, so each assertion reads the state after kind 5 has finished. Players carry a
 * volume of 0.8 so the player's own volume can be told apart from the media player's volume.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.os.Binder
import android.os.Looper
import expo.modules.audio.BaseAudioPlayer
import expo.modules.audio.InterruptionMode
import expo.modules.audio.ScopeHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Names the service by class only; the bind tests deliver a binder through the shadow
   * application.
   */
  private val intent = Intent().setClassName(app, "unnamed.RecordingService")

  /**
   * The scope goes into ScopeHolder; in the duck case only the scoped player is turned down.
   */
  private fun player(playing: Boolean, interrupted: Boolean = false, scope: CoroutineScope? = null) =
    BaseAudioPlayer(PlayerImpl().apply { setPlayWhenReady(playing) }, ScopeHolder(scope)).also {
      it.volume = 0.8f
      it.interrupted = interrupted
    }

  /**
   * One triple per player: isPlaying, interrupted, media player volume.
   */
  private fun state(vararg players: BaseAudioPlayer) = players.map { listOf(it.isPlaying(), it.interrupted, it.mediaPlayer.volume) }

  /** Runs one focus change the way Android reports it, on players made by setup. */
  private fun TestScope.focus(
    change: Int,
    players: List<BaseAudioPlayer>,
    mode: InterruptionMode = InterruptionMode.DO_NOT_MIX,
    behavior: InterruptionBehavior = InterruptionBehavior.RESUME,
    configure: AudioPlaybackController.() -> Unit = {},
  ): AudioPlaybackController {
    val controller = AudioPlaybackController(this, mode, true, behavior)
    controller.playerList += players
    controller.configure()
    controller.onAudioFocusChange(change)
    // Runs the launched kind 5 without advancing virtual time.
    runCurrent()
    return controller
  }

  @Test
  fun kind5FollowsFocusChanges() = runTest {
    val ducked = player(true, scope = this)
    val unscoped = player(true)
    // A duckable loss with DUCK_OTHERS halves the scoped player's media volume from 0.8 to 0.4 and
    // keeps it playing; the unscoped player stays at 1f.
    focus(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, listOf(ducked, unscoped), InterruptionMode.DUCK_OTHERS)
    assertEquals(listOf(listOf(true, false, 0.4f), listOf(true, false, 1f)), state(ducked, unscoped))
    // The player's own volume stays 0.8 so that it can be restored on a gain.
    assertEquals(0.8f, ducked.volume)

    // Under DO_NOT_MIX both loss kinds pause the playing player and mark it interrupted; the
    // paused one stays unmarked, so a later gain will not start it.
    for (loss in listOf(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AUDIOFOCUS_LOSS_TRANSIENT)) {
      val playing = player(true)
      val paused = player(false)
      assertFalse(focus(loss, listOf(playing, paused)).hasFocus)
      assertEquals(listOf(listOf(false, true, 1f), listOf(false, false, 1f)), state(playing, paused))
    }

    val lost = arrayOf(player(true, interrupted = true), player(true))
    // A permanent loss pauses everything and clears interrupted, even on an already marked player.
    focus(AUDIOFOCUS_LOSS, lost.toList())
    assertEquals(listOf(listOf(false, false, 1f), listOf(false, false, 1f)), state(*lost))

    // Maps each behavior to the expected isPlaying and interrupted of the interrupted player after
    // a gain with resumePending set; PAUSE_RESUMABLE keeps it marked for a later resume.
    val expected = mapOf(
      InterruptionBehavior.RESUME to listOf(true, false),
      InterruptionBehavior.PAUSE_RESUMABLE to listOf(false, true),
      InterruptionBehavior.PAUSE to listOf(false, false),
      InterruptionBehavior.DEFAULT to listOf(true, false),
    )
    for ((behavior, outcome) in expected) {
      val interrupted = player(false, interrupted = true)
      val pending = player(false)
      val controller = focus(AUDIOFOCUS_GAIN, listOf(interrupted), behavior = behavior) {
        resumePending = true
        pendingPlayers += pending
      }
      assertEquals(listOf(outcome + 0.8f), state(interrupted))
      // ordinal % 3 == 0 holds for RESUME (0) and DEFAULT (3) but not for 1 or 2, so only those
      // two behaviors start the pending player.
      assertEquals(behavior.ordinal % 3 == 0, pending.isPlaying())
      assertTrue(controller.hasFocus && !controller.resumePending)
    }
    // In the background the player stays paused, yet interrupted is cleared and the volume goes
    // back to 0.8.
    val notAllowed = player(false, interrupted = true)
    focus(AUDIOFOCUS_GAIN, listOf(notAllowed)) {
      resumePending = true
      inBackground = true
    }
    assertEquals(listOf(listOf(false, false, 0.8f)), state(notAllowed))

    val marked = player(false, interrupted = true)
    val unmarked = player(false)
    // Without resumePending, the marked player still resumes while the unmarked one stays paused.
    focus(AUDIOFOCUS_GAIN, listOf(marked, unmarked))
    assertEquals(listOf(listOf(true, false, 0.8f), listOf(false, false, 0.8f)), state(marked, unmarked))
    val held = player(false, interrupted = true)
    // With resumeOnFocusGain off, the player stays paused and marked, and its media volume is not
    // restored.
    focus(AUDIOFOCUS_GAIN, listOf(held)) { resumeOnFocusGain = false }
    assertEquals(listOf(listOf(false, true, 1f)), state(held))

    val untouched = player(true)
    // With isActive false a permanent loss changes nothing.
    focus(AUDIOFOCUS_LOSS, listOf(untouched)) { isActive = false }
    assertEquals(listOf(listOf(true, false, 1f)), state(untouched))
  }

  @Test
  fun kind6FailsAWaitingCallerAfter5000ms() = runTest {
    // backgroundScope shares the test's virtual clock, so kind 6 is timed by advanceTimeBy.
    val connection = RecordingServiceConnection(app, backgroundScope)
    val caller = async { runCatching { connection.connect(intent) } }
    advanceTimeBy(4999)
    assertFalse(caller.isCompleted)
    // 4999 + 2 crosses 5000ms, so kind 6 fails the caller.
    advanceTimeBy(2)
    val error = caller.await().exceptionOrNull() as RecordingServiceException
    assertEquals(
      "The recording service connection has failed to connect with the recording service within 5000ms",
      error.message,
    )
    // After the timeout, pending is cleared and the connection has been unbound.
    assertTrue(connection.pendingContinuation() == null && connection in shadowOf(app).unboundServiceConnections)
  }

  @Test
  fun kind6LeavesAConnectedCallerAlone() = runTest {
    val binder = Binder()
    // The shadow delivers this binder on the main looper to connections bound to that component.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, "unnamed.RecordingService"), binder)
    val connection = RecordingServiceConnection(app, backgroundScope)
    val caller = async { connection.connect(intent) }
    runCurrent()
    // Idling the main looper delivers onServiceConnected, which resumes the caller and clears
    // pending.
    shadowOf(Looper.getMainLooper()).idle()
    // Moving past 5000ms lets kind 6 run; with pending already null it neither fails the caller
    // nor unbinds.
    advanceTimeBy(6000)
    assertSame(binder, caller.await())
    assertFalse(connection in shadowOf(app).unboundServiceConnections)
  }

  @Test
  fun kind7FindsTheBuiltInMicrophone() = runTest {
    val module = AudioInputModule(app)
    // With no input devices listed, kind 7 still returns id "0" and type builtin_mic.
    val fallback = runJob(7, module) as Map<*, *>
    assertEquals(listOf("0", "builtin_mic"), listOf(fallback["id"], fallback["type"]))
    // Robolectric's builder sets no input type or formats: the port gets what a microphone reports.
    val mic = AudioDeviceInfoBuilder.newBuilder().build()
    val port = ReflectionHelpers.getField<Any>(mic, "mPort")
    val reported = mapOf(
      "mType" to 0x80000004.toInt(),
      "mName" to "Mic",
      "mSamplingRates" to intArrayOf(16000),
      "mChannelMasks" to intArrayOf(AudioFormat.CHANNEL_IN_MONO),
      "mChannelIndexMasks" to intArrayOf(),
      "mFormats" to intArrayOf(AudioFormat.ENCODING_PCM_16BIT),
    )
    reported.forEach { (field, value) -> ReflectionHelpers.setField(port, field, value) }
    val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
    val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The USB device is listed first; kind 7 still picks the microphone.
    shadowOf(audioManager).setInputDevices(listOf(usb, mic))
    val found = runJob(7, module) as Map<*, *>
    assertEquals(listOf(mic.id.toString(), "Mic", "builtin_mic"), listOf(found["id"], found["name"], found["type"]))
    val capabilities = found["capabilities"] as Map<*, *>
    // Each list comes from the port, so none of the defaults is used; ENCODING_PCM_16BIT gives 16
    // through bitDepth.
    assertEquals(listOf(listOf(16000), listOf(1), listOf(16)), listOf("sampleRates", "channelCounts", "bitDepths").map(capabilities::get))
    // Exactly one message is logged under AudioDeviceManager.
    assertTrue(ShadowLog.getLogsForTag("AudioDeviceManager").single().msg.startsWith("Found default device: "))
  }
}
