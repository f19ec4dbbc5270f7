/*
 * Runs one of several coroutine bodies, chosen by the integer kind, and each body is a small state
 * machine in which label 0 means not yet started and label 1 means resumed after a suspension.
 * invoke builds a fresh instance through create and drives it with invokeSuspend(Unit). A body
 * that reaches a suspending call sets label to 1 first and returns the suspension marker if the
 * callee suspended. On resume, throwOnFailure rethrows any failure carried in result before the
 * body goes on. The receiver is cast to a different type in each branch, so every kind must be
 * built with the receiver type its branch expects.
 */
package unnamed

import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.FileObserver
import android.os.OperationCanceledException

import androidx.work.impl.workers.ConstraintTrackingWorker

import expo.modules.audio.InterruptionMode
import expo.modules.filesystem.FileSystemWatcher
import expo.modules.filesystem.WatchEventPayload
import expo.modules.filesystem.WatchEventType
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.medialibrary.next.objects.asset.Asset
import expo.modules.medialibrary.next.objects.wrappers.MediaType

import java.util.ArrayList
import java.util.LinkedHashSet

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Has an arity of 2 for the scope and continuation parameters. The kind is fixed at construction
 * and selects the branch of invokeSuspend that runs.
 */
class SuspendStateLambda(
  val kind: Int,
  completion: Continuation<*>?,
  val receiver: Any?,
) : SuspendLambda(2, completion), Function2<CoroutineScope?, Continuation<*>?, Any?> {
  /**
   * Holds the resume state for every kind except 5. For kind 5 it holds the focus-change code
   * instead and is never advanced, so that branch does no label check.
   */
  var label = 0

  // 音频焦点变化：label 保存焦点变化值
  constructor(focusChange: Int, controller: AudioPlaybackController, completion: Continuation<*>?) :
    this(5, completion, controller) {
    // The primary constructor has already set label to 0, and this overwrites it with the focus
    // code, for example 1 for a gain.
    label = focusChange
  }

  /**
   * The value argument is ignored. Kind 5 goes through the secondary constructor so the focus code
   * in label carries over to the copy. Every other kind gets a fresh instance whose label starts
   * at 0.
   */
  override fun create(value: Any?, completion: Continuation<*>?): Continuation<*> = when (kind) {
    5 -> SuspendStateLambda(label, receiver as AudioPlaybackController, completion)
    else -> SuspendStateLambda(kind, completion, receiver)
  }

  /**
   * The scope is not used. Running a new instance leaves this object's label untouched, so the
   * same lambda can be invoked more than once.
   */
  override fun invoke(scope: CoroutineScope?, completion: Continuation<*>?): Any? =
    (create(scope, completion) as SuspendStateLambda).invokeSuspend(Unit)

  override fun invokeSuspend(result: Any?): Any? = when (kind) {
    0 -> { // 注册监听器并挂起，直到监听器恢复协程
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      // Any label other than 0 or 1 means the state machine is being resumed in a state it never
      // set, so it reports an illegal state.
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        // On resume, result holds whatever the listener resumed the continuation with. A failure,
        // including cancellation, is rethrown here rather than being reported as Unit.
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val host = receiver as ListenerHost
        // label is advanced before suspending so that the resume call takes the branch above and
        // does not register a second listener.
        label = 1
        // Wraps the intercepted continuation, so whenever the listener resumes it, the coroutine
        // continues on its own dispatcher.
        val continuation = CancellableContinuationImpl(1, ContinuationIntrinsics.intercepted(this))
        continuation.initCancellability()
        val listener = ResumingListener(continuation, host, host)
        // The listener is added before the cancellation handler is installed. That handler is
        // built with this same listener, so it can act on it if the coroutine is cancelled while
        // waiting.
        host.listeners.add(listener)
        continuation.invokeOnCancellation(HostAction(host, 2, listener))
        // getResult returns the marker only if nothing has resumed the continuation yet. If the
        // listener already fired, the body finishes at once with Unit.
        if (continuation.getResult() === suspended) {
          return suspended
        }
      }
      Unit
    }
    1 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val handle = receiver as ChildJobHandle
        label = 1
        // Waits for the handle's job to finish. The outcome of join is not used, and the body
        // returns Unit either way.
        if ((handle as JobState).join(this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    2 -> { // 在 IO 调度器上处理资源 Uri
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val task = (receiver as Asset).task
        label = 1
        // A variant of 0 chooses kind 3 and any other value chooses kind 4. Both share one body,
        // and both are built with a null completion because withContext supplies its own
        // continuation.
        val outcome = when (task.variant) {
          0 -> Builders.withContext(IoDispatcher.dispatcher, SuspendStateLambda(3, null, task), this)
          else -> Builders.withContext(IoDispatcher.dispatcher, SuspendStateLambda(4, null, task), this)
        }
        if (outcome === suspended) {
          return suspended
        }
      }
      Unit
    }
    3, 4 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val task = receiver as Task
        label = 1
        // The task's handler processes its uri on the IO dispatcher chosen by kind 2. The
        // handler's return value is used only to detect suspension.
        if (task.handler.handle(task.uri, this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    5 -> { // 音频焦点变化：-3 可降低音量，-2 暂时失去，-1 失去，1 获得
      ResultKt.throwOnFailure(result)
      val controller = receiver as AudioPlaybackController
      // A controller that is not active ignores every focus change, so no player state is touched.
      if (!controller.isActive) {
        return Unit
      }
      when (label) {
        // Ducking only happens when the interruption mode is DUCK_OTHERS. In any other mode a
        // can-duck loss is handled like a transient loss: playing players are paused and marked.
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (controller.interruptionMode == InterruptionMode.DUCK_OTHERS) {
          val iterator = PlayerSequenceIterator(controller.players())
          while (iterator.hasNext()) {
            val player = iterator.next()
            // This is half of the player's volume. For example, 0.8 becomes 0.4.
            val ducked = player.volume * 0.5f
            // Players without a scope holder, or whose holder has no scope, are skipped and keep
            // their volume.
            val context = player.scopeHolder()
            if (context != null) {
              val scope = context.scope
              if (scope != null) {
                // The volume change is launched in the player's own scope and not awaited, so this
                // branch never suspends.
                Builders.launch(scope, null, null, VolumeChangeLambda(ducked, player, false, null), 3)
              }
            }
          }
        } else {
          controller.hasFocus = false
          val iterator = PlayerSequenceIterator(controller.players())
          while (iterator.hasNext()) {
            val player = iterator.next()
            if (player.isPlaying()) {
              // Only players that were playing get the interrupted mark. A later focus gain uses
              // this mark to decide which players to restart.
              player.interrupted = true
              player.pause()
            }
          }
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
          controller.hasFocus = false
          val iterator = PlayerSequenceIterator(controller.players())
          while (iterator.hasNext()) {
            val player = iterator.next()
            if (player.isPlaying()) {
              player.interrupted = true
              player.pause()
            }
          }
        }
        AudioManager.AUDIOFOCUS_LOSS -> {
          // Unlike a transient loss, this applies to every player, not only those that are playing.
          controller.resetFocusState()
          val iterator = PlayerSequenceIterator(controller.players())
          while (iterator.hasNext()) {
            val player = iterator.next()
            // Clearing the mark means no later gain can auto-resume these players.
            player.interrupted = false
            player.pause()
          }
        }
        AudioManager.AUDIOFOCUS_GAIN -> {
          controller.hasFocus = true
          if (controller.resumePending) {
            // This list is built before resetFocusState runs, so it reflects player state from
            // before the reset.
            val interrupted = Sequences.toList(
              FilteredSequence(controller.players(), true, ControllerPredicate(9, controller))
            )
            controller.resumePending = false
            controller.resetFocusState()
            val iterator = PlayerSequenceIterator(controller.players())
            while (iterator.hasNext()) {
              val target = iterator.next()
              // Re-applies each player's stored volume to its target, so a volume lowered during
              // ducking is set back from the volume field.
              AudioTarget.applyVolume(target, target.volume)
            }
            // With no players captured above and none pending on the controller, there is nothing
            // to resume or pause.
            if (interrupted.isEmpty() && controller.pendingPlayers.isEmpty()) {
              return Unit
            }
            if (controller.resumeOnFocusGain && controller.canResume()) {
              // RESUME and DEFAULT both resume the interrupted players. PAUSE_RESUMABLE sets
              // interrupted to true, and PAUSE sets it to false.
              when (controller.interruptionBehavior()) {
                InterruptionBehavior.RESUME -> AudioPlaybackController.resumePlayers(controller, interrupted)
                InterruptionBehavior.PAUSE_RESUMABLE -> for (player in interrupted) {
                  player.interrupted = true
                  player.pause()
                }
                InterruptionBehavior.PAUSE -> for (player in interrupted) {
                  player.interrupted = false
                  player.pause()
                }
                InterruptionBehavior.DEFAULT -> AudioPlaybackController.resumePlayers(controller, interrupted)
              }
              return Unit
            }
            // Resuming is not allowed here, so interrupted players have the mark cleared instead of
            // being restarted.
            for (player in interrupted) {
              player.interrupted = false
              player.pause()
            }
            return Unit
          }
          // This is reached only when no resume was pending. Without both the resumeOnFocusGain
          // flag and canResume, focus is regained but nothing restarts.
          if (!controller.resumeOnFocusGain || !controller.canResume()) {
            return Unit
          }
          val iterator = PlayerSequenceIterator(controller.players())
          while (iterator.hasNext()) {
            val player = iterator.next()
            AudioTarget.applyVolume(player, player.volume)
            if (player.interrupted) {
              player.interrupted = false
              // Only players still marked as interrupted restart, and their mark is cleared first,
              // so each is restarted once per gain.
              player.mediaPlayer.setPlayWhenReady(true)
            }
          }
        }
      }
      Unit
    }
    6 -> { // 5000ms 内未连上录音服务时，以异常恢复等待中的协程
      val connection = receiver as RecordingServiceConnection
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        label = 1
        // This is the timeout. If the connection was made in the meantime, the pending
        // continuation checked below is expected to be gone.
        if (Delays.delay(5000L, this) === suspended) {
          return suspended
        }
      }
      val pending = connection.pendingContinuation()
      // A null pending continuation means no caller is waiting, so nothing is failed and the
      // connection is not released.
      if (pending == null) {
        return Unit
      }
      val error = RecordingServiceException(
        "The recording service connection has failed to connect with the recording service within 5000ms",
        0,
      )
      (pending as ResumableContinuation).resumeWith(ResultFailure(error))
      connection.release()
      Unit
    }
    7 -> { // 默认输入设备：优先内置麦克风，找不到时返回固定描述
      // getDevices is not a suspending call, so this branch always returns its map on the first
      // pass even though label is set to 1.
      if (label == 0) {
        ResultKt.throwOnFailure(result)
        val audioDeviceManager = (receiver as AudioInputModule).audioDeviceManager
        label = 1
        val devices = audioDeviceManager.audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // Picks the first built-in microphone in the order getDevices returns them. Any other
        // input type is never chosen as the default.
        val defaultDevice = devices.find { device ->
          device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        }
        if (defaultDevice != null) {
          val type = AudioDeviceManager.deviceType(defaultDevice)
          val name = AudioDeviceManager.deviceName(defaultDevice)
          Logger.log(
            "AudioDeviceManager",
            "Found default device: " + name + " (ID: " + defaultDevice.id + ", Type: " + type + ")",
          )
          // The id is turned into a string so that both this map and the fallback below carry a
          // string id.
          return mapOf(
            "id" to defaultDevice.id.toString(),
            "name" to name,
            "type" to type,
            "isDefault" to true,
            "capabilities" to audioDeviceManager.capabilitiesOf(defaultDevice),
            "isAvailable" to true,
          )
        }
        // When no built-in microphone is reported, a fixed description with id "0" and preset
        // capabilities is returned, still marked as available.
        return mapOf(
          "id" to "0",
          "name" to "Built-in Microphone",
          "type" to "builtin_mic",
          "isDefault" to true,
          "capabilities" to mapOf(
            "sampleRates" to AudioDeviceManager.SAMPLE_RATES,
            "channelCounts" to AudioDeviceManager.CHANNEL_COUNTS,
            "bitDepths" to listOf(16, 24),
            "hasEchoCancellation" to true,
            "hasNoiseSuppression" to true,
            "hasAutomaticGainControl" to true,
          ),
          "isAvailable" to true,
        )
      }
      // Resume path: the value produced after a suspension is returned unchanged.
      if (label == 1) {
        ResultKt.throwOnFailure(result)
        return result
      }

      Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
      null
    }
    8 -> {
      if (label == 0) {
        ResultKt.throwOnFailure(result)
        label = 1
        // The work's value is returned as-is, including the suspension marker. On resume, the
        // result is passed through unchanged.
        return ConstraintTrackingWorker.runDelegatedWork(receiver as ConstraintTrackingWorker, this)
      }
      if (label == 1) {
        ResultKt.throwOnFailure(result)
        return result
      }

      Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
      null
    }
    9 -> { // 把文件内容写入管道输出流
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val task = receiver as FileWriteTask
        label = 1
        // Copies the task's file into its output stream. The write's result is used only to detect
        // suspension.
        if (FileWriteTask.write(task, task.file, task.output, this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    10 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val job = (receiver as JobOwner).job
        label = 1
        // Waits for the job's value and drops it, so this kind completes with Unit.
        if (job.awaitValue(this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    11 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val job = (receiver as TaskHost).job
        label = 1
        // Same as kind 10 but reads the job from a different receiver type; the awaited value is
        // also dropped.
        if (job.awaitValue(this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    12 -> { // 防抖后合并积累的文件事件，先配对重命名，再派发其余事件
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        // The delay is the debounce converted to milliseconds. Events keep accumulating during
        // the wait.
        val debounce = Durations.toMillis((receiver as FileSystemWatcher).debounce)
        label = 1
        if (Delays.delay(debounce, this) === suspended) {
          return suspended
        }
      }
      val watcher = receiver as FileSystemWatcher
      // Under the watcher's lock, copies the pending events and recorded moves, then clears them.
      // Setting debounceJob to null lets the next incoming event start a new debounce. Everything
      // after this runs outside the lock on the copies.
      val snapshot = synchronized(watcher.lock) {
        // Each list is copied because the originals are cleared in the next lines.
        val pendingByPath = watcher.pendingEvents.mapValues { entry -> entry.value.toList() }
        val moves = watcher.movedFrom.toList()
        watcher.pendingEvents.clear()
        watcher.movedFrom.clear()
        watcher.debounceJob = null
        pendingByPath to moves
      }
      val pendingByPath = snapshot.first
      val moves = snapshot.second

      val aggregated = ArrayList<AggregatedWatchEvent>(pendingByPath.size)
      for (entry in pendingByPath.entries) {
        val path = entry.key
        val events = entry.value
        // ORs the type bits of every event for this path. For example, a CREATE followed by a
        // MODIFY yields a mask with both bits, which later emits CREATED and then MODIFIED.
        var mask = 0
        for (event in events) {
          mask = mask or event.type.mask
        }
        // A path counts as a directory if any one of its events says so.
        val isDirectory = events.any { event -> event.isDirectory }
        aggregated.add(AggregatedWatchEvent(path, mask, isDirectory))
      }

      val movedTo = ArrayList<MoveEvent>()
      for (event in aggregated) {
        val path = event.path
        // Entries with MOVED_TO are collected as move targets, in the iteration order of the
        // aggregated list.
        if (path != null && Flags.has(event.mask, FileObserver.MOVED_TO)) {
          movedTo.add(MoveEvent(path, event.isDirectory))
        }
      }

      val renamedFrom = LinkedHashSet<String>()
      val renamedTo = LinkedHashSet<String>()
      // Pairs moves by index. With 2 recorded moves and 1 MOVED_TO entry, only the first move
      // becomes a rename, and the other path is handled by the loop below.
      val pairCount = Math.min(moves.size, movedTo.size)
      for (index in 0 until pairCount) {
        val from = moves[index]
        val to = movedTo[index]
        val fromPath = from.path
        val toPath = to.path
        // The rename event carries the combined mask of both paths. maskOf looks each path up in
        // the aggregated list.
        val mask = FileSystemWatcher.maskOf(fromPath, aggregated) or FileSystemWatcher.maskOf(toPath, aggregated)
        val oldPath = watcher.fullPath(fromPath)
        val newPath = watcher.fullPath(toPath)
        watcher.sendEvent(
          "change",
          WatchEventPayload(WatchEventType.RENAMED, oldPath, from.isDirectory, mask, newPath, to.isDirectory),
        )
        // Both ends of a pair are recorded so the loop below does not emit them again as separate
        // events.
        renamedFrom.add(fromPath)
        renamedTo.add(toPath)
      }

      for (event in aggregated) {
        val path = event.path
        // A path that took part in a rename pair is skipped. Null paths are never skipped.
        if (path != null && (renamedFrom.contains(path) || renamedTo.contains(path))) {
          continue
        }
        val mask = event.mask
        val types = ArrayList<WatchEventType>()
        var emitted: List<WatchEventType> = types
        // Each matching bit becomes its own event, always in the order CREATED, MODIFIED, DELETED,
        // RENAMED.
        if (Flags.has(mask, FileObserver.CREATE)) {
          types.add(WatchEventType.CREATED)
        }
        if (Flags.has(mask, FileObserver.MODIFY)) {
          types.add(WatchEventType.MODIFIED)
        }
        if (Flags.has(mask, FileObserver.DELETE)) {
          types.add(WatchEventType.DELETED)
        }
        if (Flags.has(mask, FileObserver.MOVED_FROM) || Flags.has(mask, FileObserver.MOVED_TO)) {
          types.add(WatchEventType.RENAMED)
        }
        // A mask with none of the checked bits still produces a single MODIFIED event, so every
        // aggregated path that is not part of a rename pair emits at least one event.
        if (types.isEmpty()) {
          emitted = listOf(WatchEventType.MODIFIED)
        }
        for (type in emitted) {
          // These events carry the path's full mask and no new-path data, unlike the paired rename
          // events above.
          watcher.sendEvent(
            "change",
            WatchEventPayload(type, watcher.fullPath(path), event.isDirectory, event.mask, null, null),
          )
        }
      }
      Unit
    }
    13 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val sink = receiver as SignalSink
        label = 1
        // Sends the default signal to the sink. The send's result is not kept.
        if (sink.send(Signal.DEFAULT, this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    14 -> { // 执行图片选择器并转换结果
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      val value: Any?
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
        value = result
      } else {
        ResultKt.throwOnFailure(result)
        @Suppress("UNCHECKED_CAST")
        val block = receiver as Function1<Any?, Any?>
        label = 1
        // The receiver is a suspend block called with this object as its continuation. On resume,
        // its result arrives through result.
        value = block.invoke(this)
        if (value === suspended) {
          return suspended
        }
      }
      // A success is returned as the coroutine's value, a cancellation becomes
      // OperationCanceledException, and a parse failure becomes PickerException.
      when (val outcome = value as PickerResult) {
        is PickerSuccess -> outcome
        is PickerCancelled -> throw OperationCanceledException()
        is PickerParseFailure -> throw PickerException("Failed to parse PhotoPicker result", null)
        else -> {
          WhenErrors.noBranchMatched()
          null
        }
      }
    }
    15 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val task = receiver as PendingTask
        label = 1
        // Runs the pending task; this kind always completes with Unit.
        if (task.run(this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    16 -> { // 读取首个偏好设置快照，没有时返回空表
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      val value: Any?
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
        value = result
      } else {
        ResultKt.throwOnFailure(result)
        val data = (receiver as PreferencesStore).dataStore.getData()
        label = 1
        // Takes the first snapshot the data flow emits, or null if the flow completes without
        // emitting.
        value = Flows.firstOrNull(data, this)
        if (value === suspended) {
          return suspended
        }
      }
      // A missing snapshot yields an empty map instead of null.
      val snapshot = value as PreferenceSnapshot?
      if (snapshot != null) {
        snapshot.asMap()
      } else {
        emptyMap<Any?, Any?>()
      }
    }
    17 -> { // 加载位图，异常转换为 CodedException
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0 && label != 1) {
        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      // On the first pass, a failed result is rethrown outside the try block, so it escapes this
      // branch instead of becoming a BitmapResult.
      if (label == 0) {
        ResultKt.throwOnFailure(result)
      }
      try {
        val loaded: Any?
        if (label == 0) {
          @Suppress("UNCHECKED_CAST")
          val load = (receiver as BitmapLoader).load as Function1<Any?, Any?>
          label = 1
          loaded = load.invoke(this)
          if (loaded === suspended) {
            return suspended
          }
        } else {
          // On resume, a failure is rethrown inside the try block, so an error from the load is
          // caught below and turned into a BitmapResult with a null bitmap.
          ResultKt.throwOnFailure(result)
          loaded = result
        }
        BitmapResult(loaded as Bitmap?, null)
      } catch (e: Throwable) {
        // CodedException is kept as it is. WrappedException becomes a CodedException with a fixed
        // code and keeps its message and cause. Anything else is wrapped in UnexpectedException.
        BitmapResult(
          null,
          when (e) {
            is CodedException -> e
            is WrappedException -> CodedException("ERR_UNSPECIFIED_ANDROID_EXCEPTION", e.message, e.cause)
            else -> UnexpectedException(e)
          },
        )
      }
    }
    18 -> { // 媒体库变化时发送 mediaLibraryDidChange 事件
      val observer = receiver as MediaLibraryObserver
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      val value: Any?
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
        value = result
      } else {
        ResultKt.throwOnFailure(result)
        val mediaType: MediaType = observer.mediaType
        label = 1
        // The change token is computed on the IO dispatcher for the observer's media type.
        value = Builders.withContext(IoDispatcher.dispatcher, ObserverLambda(observer, mediaType, null, 8), this)
        if (value === suspended) {
          return suspended
        }
      }
      val token = (value as Number).toLong()
      // Sends the event only when the token changes. For example, a last token of 5 and a new
      // token of 5 sends nothing, while a new token of 6 stores 6 and sends one event.
      if (token != observer.lastChangeToken) {
        observer.lastChangeToken = token
        val emitter: EventEmitter = observer.owner.module
        // The event body always reports that there are no incremental changes.
        val pairs = arrayOf<Pair<*, *>>(Pair("hasIncrementalChanges", false))
        emitter.sendEvent("mediaLibraryDidChange", Helpers.eventBodyOf(pairs))
      }
      Unit
    }
    19 -> {
      if (label == 0) {
        ResultKt.throwOnFailure(result)
        val job: JobState = receiver as DeferredJob
        label = 1
        // Returns the awaited value directly, or the suspension marker. On resume, the branch
        // below passes the resumed value through as the result.
        return job.awaitValue(this)
      }
      if (label == 1) {
        ResultKt.throwOnFailure(result)
        return result
      }

      Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
      null
    }
    20 -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val starter = receiver as StartableBlock
        val block = starter.block
        label = 1
        // The block gets the starter as its first argument and this object as its continuation.
        // Its result is used only to detect suspension.
        if (block.invoke(starter, this) === suspended) {
          return suspended
        }
      }
      Unit
    }
    else -> {
      val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
      if (label != 0) {
        if (label != 1) {
          Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        ResultKt.throwOnFailure(result)
      } else {
        ResultKt.throwOnFailure(result)
        val job = receiver as SequentialJob
        label = 1
        // Handles every kind not matched above by running the receiver's job and completing with
        // Unit.
        if (job.run(this) === suspended) {
          return suspended
        }
      }
      Unit
    }
  }
}
