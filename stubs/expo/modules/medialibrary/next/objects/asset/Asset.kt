// Stand-in for Expo's media-library asset (expo-media-library): the task that handles its Uri.
package expo.modules.medialibrary.next.objects.asset

import unnamed.Task

class Asset(val task: Task)
