// Stand-in for Flutter's engine cache: engines kept by id for the life of the process.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    operator fun get(engineId: String): FlutterEngine? = engines[engineId]

    /** A null engine removes the one cached under that id. */
    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
