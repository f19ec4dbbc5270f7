// Stand-in for Expo's audio player and its interruption modes (expo-audio): the members this project uses.
package expo.modules.audio

import kotlinx.coroutines.CoroutineScope
import unnamed.AudioTarget
import unnamed.PlayerImpl

/** interrupted marks a player paused by a focus loss, to be resumed. */
class BaseAudioPlayer(
  override val mediaPlayer: PlayerImpl,
  private val holder: ScopeHolder?,
) : AudioTarget {
  var volume = 1f
  var interrupted = false

  fun scopeHolder() = holder

  fun isPlaying() = mediaPlayer.playing

  fun pause() = mediaPlayer.setPlayWhenReady(false)
}

class ScopeHolder(val scope: CoroutineScope?)

enum class InterruptionMode { DUCK_OTHERS, DO_NOT_MIX }
