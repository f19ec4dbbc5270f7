// Stand-in for the media player behind an audio player: whether it plays, and at which volume.
package unnamed

class PlayerImpl {
  var playing = false
    private set
  var volume = 1f

  fun setPlayWhenReady(play: Boolean) {
    playing = play
  }
}
