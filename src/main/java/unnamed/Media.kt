package unnamed

import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import expo.modules.medialibrary.next.objects.wrappers.MediaType
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

interface EventEmitter {
  fun sendEvent(name: String, body: Bundle)
}

/** Hands its events to the listener; its context and scope serve the observers. */
class MediaLibraryModule(
  val context: Context,
  val scope: CoroutineScope,
  private val listener: (String, Bundle) -> Unit,
) : EventEmitter {
  override fun sendEvent(name: String, body: Bundle) = listener(name, body)
}

/** Registers one observer per media type for the module. */
class MediaLibraryObservers(val module: MediaLibraryModule) {
  fun observe(mediaType: MediaType) = MediaLibraryObserver(this, mediaType).also { observer ->
    module.context.contentResolver.registerContentObserver(mediaType.uri, true, observer)
  }
}

/** On a change to its media type, kind 18 tells the module when the rows' token moved. */
class MediaLibraryObserver(
  val owner: MediaLibraryObservers,
  val mediaType: MediaType,
) : ContentObserver(Handler(Looper.getMainLooper())) {
  var lastChangeToken = 0L

  override fun onChange(selfChange: Boolean) {
    Builders.launch(owner.module.scope, null, null, SuspendStateLambda(18, null, this), 3)
  }
}

/** Kind 8: a token computed from the media type's rows (ids and modification dates). */
class ObserverLambda(
  val observer: MediaLibraryObserver,
  val mediaType: MediaType,
  completion: Continuation<*>?,
  val kind: Int,
) : SuspendLambda(2, completion), CoroutineBody {
  override fun create(value: Any?, completion: Continuation<*>?): Continuation<*> =
    ObserverLambda(observer, mediaType, completion, kind)

  override fun invokeSuspend(result: Any?): Any? {
    ResultKt.throwOnFailure(result)
    var token = 0L
    val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED)
    observer.owner.module.context.contentResolver.query(mediaType.uri, columns, null, null, null)?.use { rows ->
      while (rows.moveToNext()) token = (token * 31 + rows.getLong(0)) * 31 + rows.getLong(1)
    }
    return token
  }
}

object Helpers {
  fun eventBodyOf(pairs: Array<Pair<*, *>>) = Bundle().apply {
    for ((key, value) in pairs) {
      if (value is Boolean) putBoolean(key as String, value) else putString(key as String, value?.toString())
    }
  }
}
