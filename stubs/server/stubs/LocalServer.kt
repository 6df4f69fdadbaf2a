// Stand-in for the app's web services (the upload server), which can't be had here: a small local HTTP
// server on a loopback port that does the work on what it is sent. Tests and the start run start it;
// the app's config (UploadUrl) points at it.
package stubs

import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class LocalServer : AutoCloseable {
    /** Each upload received: its records, as [timestamp, glucose or null]. */
    val uploads = CopyOnWriteArrayList<List<Pair<Long, Double?>>>()

    /** While false the server is down for maintenance and answers 503. */
    @Volatile
    var available = true

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                !available -> MockResponse().setResponseCode(503)
                request.method == "POST" && request.path == "/upload" -> upload(request.body.readUtf8())
                else -> MockResponse().setResponseCode(404)
            }
        }
        start(InetAddress.getLoopbackAddress(), 0)
    }

    fun url(path: String): String = server.url(path).toString()

    private fun upload(body: String): MockResponse {
        val records = JsonParser.parseString(body).asJsonObject.getAsJsonArray("records") ?: return MockResponse().setResponseCode(400)
        uploads += records.map { it.asJsonObject }.map { r ->
            r["timestamp"].asLong to r["glucose"]?.takeUnless { it.isJsonNull }?.asDouble
        }
        return MockResponse().setResponseCode(200).setBody("""{"received":${records.size()}}""")
    }

    override fun close() = server.shutdown()
}
