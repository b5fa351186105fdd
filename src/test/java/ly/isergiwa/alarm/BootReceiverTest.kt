package ly.isergiwa.alarm

import android.content.Intent
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun clearEngines() {
        FlutterEngineCache.getInstance().put("my_engine_id", null)
    }

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootCachesEngineAndTimeChangeReschedulesPrayers() {
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val engine = FlutterEngineCache.getInstance()["my_engine_id"]
        assertNotNull(engine)
        val calls = mutableListOf<String>()
        MethodChannel(engine!!.dartExecutor.binaryMessenger, "ly.isergiwa.alarm/channel")
            .setMethodCallHandler { call, result -> calls += call.method; result.success(null) }

        broadcast(Intent(Intent.ACTION_SCREEN_ON).setClass(context, MyBroadcastReceiver::class.java))
        assertEquals(emptyList<String>(), calls)
        broadcast(Intent(Intent.ACTION_TIME_CHANGED))
        assertEquals(listOf("reschedulePrayers"), calls)
    }
}
