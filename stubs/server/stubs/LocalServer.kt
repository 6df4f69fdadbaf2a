// Stand-in for the app's web services (upload and labeling servers), which can't be had here: a small local
// HTTP server on a loopback port that does the work on what it is sent. Tests and the start run start it;
// settings in the app's config table (UploadUrl, LabelingUrl) point the app at it.
package stubs

import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** With https, it serves TLS with a certificate of its own that this JVM is made to trust. */
class LocalServer(https: Boolean = false) : AutoCloseable {
    /** Each upload received: its records, as [timestamp, glucose or null]. */
    val uploads = CopyOnWriteArrayList<List<Pair<Long, Double?>>>()

    /** The files it serves, by path (labeling versions, agreements, configuration). */
    val files = ConcurrentHashMap<String, String>()

    /** While false the server is down for maintenance and answers 503. */
    @Volatile
    var available = true

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    !available -> MockResponse().setResponseCode(503)
                    request.method == "POST" && path == "/upload" -> upload(request.body.readUtf8())
                    request.method == "GET" && files.containsKey(path) -> MockResponse().setBody(files.getValue(path))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        if (https) useHttps(serverCertificates.sslSocketFactory(), false)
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

    companion object {
        private val certificate: HeldCertificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName(InetAddress.getLoopbackAddress().hostAddress)
            .build()
        private val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

        init {
            // this JVM's default trust store holds the server's certificate
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", certificate.certificate) }
            val file = File.createTempFile("local-server", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "local".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "local")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
