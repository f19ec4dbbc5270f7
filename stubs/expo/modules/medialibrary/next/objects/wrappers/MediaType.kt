// Stand-in for Expo's media-library media types (expo-media-library), each with its MediaStore Uri.
package expo.modules.medialibrary.next.objects.wrappers

import android.net.Uri
import android.provider.MediaStore

enum class MediaType(val uri: Uri) {
  AUDIO(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
  IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
  VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
}
