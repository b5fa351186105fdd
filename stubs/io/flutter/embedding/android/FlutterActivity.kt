// Stand-in for Flutter's activity, which hosts the app's Flutter UI: here a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
