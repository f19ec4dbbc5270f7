/*
 * Keeps a list of players in step with audio focus, binds the recording service with a timeout,
 * and describes audio input devices. Android calls onAudioFocusChange, which only launches kind 5
 * on the scope; that coroutine then reads and writes the controller's flags and players, so
 * callers must let the scope run before reading them. connect suspends its caller until either
 * onServiceConnected resumes it or kind 6 fails it after 5000ms, whichever clears pending first.
 * AudioDeviceManager turns an AudioDeviceInfo into a capability map and falls back to fixed
 * defaults for any list that the device leaves empty.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.IBinder
import expo.modules.audio.BaseAudioPlayer
import expo.modules.audio.InterruptionMode
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

/** What happens to interrupted players when focus comes back. */
enum class InterruptionBehavior { RESUME, PAUSE_RESUMABLE, PAUSE, DEFAULT }

/** Keeps its players in step with the audio focus; Android calls onAudioFocusChange. */
class AudioPlaybackController(
  private val scope: CoroutineScope,
  var interruptionMode: InterruptionMode,
  var resumeOnFocusGain: Boolean,
  private val behavior: InterruptionBehavior,
) : AudioManager.OnAudioFocusChangeListener {
  /**
   * With isActive false, AudioTest expects a focus loss to leave players untouched.
   */
  var isActive = true
  /**
   * AudioTest expects false after a transient loss and true again after every gain.
   */
  var hasFocus = true
  /**
   * Set on the controller before a gain; AudioTest expects each gain to clear it.
   */
  var resumePending = false
  var inBackground = false
  /**
   * Only these players are affected by focus changes; pendingPlayers are started only by
   * resumePlayers.
   */
  val playerList = ArrayList<BaseAudioPlayer>()
  val pendingPlayers = ArrayList<BaseAudioPlayer>()

  /**
   * A lazy view over playerList: iterating it sees later additions, and changing playerList during
   * iteration makes the ArrayList iterator throw.
   */
  fun players(): Sequence<BaseAudioPlayer> = playerList.asSequence()

  /**
   * AudioTest's background case expects a gain to leave the interrupted player paused, with
   * interrupted cleared and its volume restored.
   */
  fun canResume() = !inBackground

  fun interruptionBehavior() = behavior

  /**
   * Clears interrupted on playerList only; pendingPlayers keep their flag.
   */
  fun resetFocusState() {
    for (player in playerList) player.interrupted = false
  }

  /**
   * Returns at once. ContractTest shows that passing this controller makes the state lambda kind
   * 5, with focusChange carried as its label.
   */
  override fun onAudioFocusChange(focusChange: Int) {
    Builders.launch(scope, null, null, SuspendStateLambda(focusChange, this, null), 3)
  }

  companion object {
    /** Starts the given players and the pending ones, then empties pendingPlayers. */
    fun resumePlayers(controller: AudioPlaybackController, players: List<BaseAudioPlayer>) {
      // players + pendingPlayers builds a new list, so clearing pendingPlayers below does not
      // disturb the loop; a player in both lists is started twice.
      for (player in players + controller.pendingPlayers) {
        player.interrupted = false
        player.mediaPlayer.setPlayWhenReady(true)
      }
      // Cleared after the loop, so each pending player is started by at most one call.
      controller.pendingPlayers.clear()
    }
  }
}

/**
 * Delegates to a single iterator from the sequence, so it makes only one pass.
 */
class PlayerSequenceIterator<T>(sequence: Sequence<T>) : Iterator<T> by sequence.iterator()

/** Kind 9: true for a player paused by a focus loss. */
class ControllerPredicate(
  private val kind: Int,
  private val controller: AudioPlaybackController,
) : (Any?) -> Boolean {
  /**
   * Any kind other than 9 gives false for every player; for kind 9 a value that is not a
   * BaseAudioPlayer throws ClassCastException.
   */
  override fun invoke(player: Any?) = kind == 9 && (player as BaseAudioPlayer).interrupted
}

interface AudioTarget {
  val mediaPlayer: PlayerImpl

  companion object {
    /**
     * Sets only the media player's volume; the player's own volume field is left unchanged.
     */
    fun applyVolume(target: AudioTarget, volume: Float) {
      target.mediaPlayer.volume = volume
    }
  }
}

/** Plays the player at volume; keeps it as the player's own volume only when keep is true. */
class VolumeChangeLambda(
  val volume: Float,
  val player: BaseAudioPlayer,
  val keep: Boolean,
  completion: Continuation<*>?,
) : SuspendLambda(2, completion), CoroutineBody {
  override fun create(value: Any?, completion: Continuation<*>?): Continuation<*> =
    VolumeChangeLambda(volume, player, keep, completion)

  override fun invokeSuspend(result: Any?): Any? {
    // A failed Result passed in by resumeWith is rethrown here, before any volume is changed.
    ResultKt.throwOnFailure(result)
    AudioTarget.applyVolume(player, volume)
    // With keep false the player's own volume stays as it was, so it can be restored later;
    // AudioTest's duck case reads 0.4 on the media player and 0.8 on the player.
    if (keep) player.volume = volume
    return Unit
  }
}

class RecordingServiceException(message: String, val code: Int) : Exception(message)

/** Binds the recording service; kind 6 fails the waiting caller when it doesn't connect in time. */
class RecordingServiceConnection(
  private val context: Context,
  private val scope: CoroutineScope,
) : ServiceConnection {
  /**
   * Holds at most one waiting caller; a second connect made before the first one ends replaces it.
   */
  private var pending: Continuation<IBinder?>? = null

  suspend fun connect(intent: Intent): IBinder? = suspendCoroutine { continuation ->
    pending = continuation
    // bindService is called before kind 6 is launched, so the timer starts only once the bind has
    // been requested.
    context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    // Kind 6 is given this connection so that it can check pendingContinuation; AudioTest expects
    // a RecordingServiceException and an unbind after 5000ms.
    Builders.launch(scope, null, null, SuspendStateLambda(6, null, this), 3)
  }

  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    // A null value means the caller was already resumed or timed out, so a late connection is
    // ignored and the continuation is never resumed twice.
    val continuation = pending ?: return
    // Cleared before resuming so that kind 6 finds null and leaves a connected caller alone, as
    // AudioTest checks.
    pending = null
    continuation.resume(service)
  }

  override fun onServiceDisconnected(name: ComponentName?) = Unit

  fun pendingContinuation(): Continuation<*>? = pending

  fun release() {
    // Clearing pending first makes any later onServiceConnected a no-op.
    pending = null
    context.unbindService(this)
  }
}

class AudioInputModule(context: Context) {
  val audioDeviceManager = AudioDeviceManager(context)
}

class AudioDeviceManager(context: Context) {
  val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /** What the device lists, the defaults where it lists none. */
  fun capabilitiesOf(device: AudioDeviceInfo): Map<String, Any> = mapOf(
    "sampleRates" to device.sampleRates.toList().ifEmpty { SAMPLE_RATES },
    "channelCounts" to device.channelCounts.toList().ifEmpty { CHANNEL_COUNTS },
    "bitDepths" to device.encodings.toList().mapNotNull(::bitDepth).distinct().ifEmpty { listOf(16, 24) },
    "hasEchoCancellation" to AcousticEchoCanceler.isAvailable(),
    "hasNoiseSuppression" to NoiseSuppressor.isAvailable(),
    "hasAutomaticGainControl" to AutomaticGainControl.isAvailable(),
  )

  /**
   * Both PCM_32BIT and FLOAT map to 32, which is why capabilitiesOf applies distinct; unknown
   * encodings give null and are dropped by mapNotNull. Example: encodings [ENCODING_PCM_16BIT]
   * give [16], as AudioTest expects.
   */
  private fun bitDepth(encoding: Int) = when (encoding) {
    AudioFormat.ENCODING_PCM_8BIT -> 8
    AudioFormat.ENCODING_PCM_16BIT -> 16
    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
    AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 32
    else -> null
  }

  companion object {
    /**
     * Reported when a device lists no sample rates; CHANNEL_COUNTS plays the same role for channel
     * counts.
     */
    val SAMPLE_RATES = listOf(8000, 16000, 22050, 44100, 48000)
    val CHANNEL_COUNTS = listOf(1, 2)

    /**
     * Both USB types give "usb"; any type not listed here gives "unknown".
     */
    fun deviceType(device: AudioDeviceInfo) = when (device.type) {
      AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin_mic"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
      AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
      AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
      else -> "unknown"
    }

    fun deviceName(device: AudioDeviceInfo) = device.productName.toString()
  }
}
