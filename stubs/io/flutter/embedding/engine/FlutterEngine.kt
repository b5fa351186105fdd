// Stand-in for the Flutter engine, a host program that can't be had here: only the members that
// the app calls. Its Dart side is played through DartExecutor's messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
