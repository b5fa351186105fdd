/*
 * Declares MainActivity, a FlutterActivity subclass that adds no members.
 */
package ly.isergiwa.alarm

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
