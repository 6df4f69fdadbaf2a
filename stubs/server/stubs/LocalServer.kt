// Stand-in for the app's web services (upload, labeling and account servers), which can't be had here: a
// small local HTTP server on a loopback port that does the work on what it is sent and what it holds. Tests
// and the start run start it; settings in the app's config table (UploadUrl, LabelingUrl, NewYuUrl) point
// the app at it.
package stubs

import com.google.gson.Gson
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
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** With https, it serves TLS with a certificate of its own that this JVM is made to trust. */
class LocalServer(https: Boolean = false) : AutoCloseable {
    /** Each upload received: its records, as [timestamp, glucose or null]. */
    val uploads = CopyOnWriteArrayList<List<Pair<Long, Double?>>>()

    /** The files it serves, by path (labeling versions, agreements, configuration). */
    val files = ConcurrentHashMap<String, String>()

    /** The accounts it holds, by user name. */
    val accounts = ConcurrentHashMap<String, Account>()

    class Account(
        val password: String,
        val accountId: String,
        val firstName: String,
        val lastName: String,
        val email: String,
        val rweConsent: Long = 0,
        val hipaaConsent: Long = 0,
    )

    /** Who signed in with each token. */
    private val tokens = ConcurrentHashMap<String, String>()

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
                    request.method == "POST" && path == "/auth/login" -> login(request.body.readUtf8())
                    request.method == "POST" && path == "/account/delete" -> deleteAccount(request.getHeader("token"), request.body.readUtf8())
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

    /** Signs in with user name and password: the account and a new token, or an error. */
    private fun login(body: String): MockResponse {
        val form = JsonParser.parseString(body).asJsonObject
        val account = accounts[form["userName"]?.asString]?.takeIf { it.password == form["password"]?.asString }
            ?: return json(mapOf("status" to 2, "error" to mapOf("message" to "Wrong user name or password")))
        val token = UUID.randomUUID().toString()
        tokens[token] = form["userName"].asString
        return json(mapOf("status" to 0, "result" to mapOf(
            "userToken" to token,
            "accountId" to account.accountId,
            "firstName" to account.firstName,
            "lastName" to account.lastName,
            "userName" to form["userName"].asString,
            "email" to account.email,
            "consentInfo" to mapOf("rweConsent" to account.rweConsent, "hipaaConsent" to account.hipaaConsent),
        )))
    }

    /** Deletes the account of the token when the password is its own. */
    private fun deleteAccount(token: String?, body: String): MockResponse {
        val userName = tokens[token] ?: return json(mapOf("status" to 5, "error" to mapOf("message" to "Not signed in")))
        if (accounts[userName]?.password != JsonParser.parseString(body).asJsonObject["password"]?.asString)
            return json(mapOf("status" to 10, "error" to mapOf("message" to "Wrong password")))
        accounts.remove(userName)
        tokens.values.removeAll { it == userName }
        return json(mapOf("status" to 0))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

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
