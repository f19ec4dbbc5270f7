// Stand-in for AndroidX DataStore: a stored properties file, read as a Flow of one snapshot.
package androidx.datastore.core

import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DataStore<T>(private val file: File, private val snapshotOf: (Properties) -> T) {
  /** Emits the stored snapshot, or ends with none when nothing is stored. */
  fun getData(): Flow<T> = flow {
    if (file.exists()) emit(snapshotOf(Properties().apply { file.reader().use(::load) }))
  }
}
