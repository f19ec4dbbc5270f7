// Stand-in for Expo's audio player and its interruption modes (expo-audio): the members this project uses.
package expo.modules.audio

import kotlinx.coroutines.CoroutineScope
import unnamed.AudioTarget
import unnamed.PlayerImpl

/** The player's own volume is A; y marks it paused by a focus loss, to be resumed. */
class BaseAudioPlayer(
  override val t: PlayerImpl,
  private val holder: ScopeHolder?,
) : AudioTarget {
  var A = 1f
  var y = false

  fun G0() = holder

  fun L0() = t.playing

  fun Q0() = t.setPlayWhenReady(false)
}

class ScopeHolder(val scope: CoroutineScope?)

enum class InterruptionMode { DUCK_OTHERS, DO_NOT_MIX }
