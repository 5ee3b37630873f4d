// Stand-in for the CRM API (crmapi.example:5038) and the cabinet site (lk.ixdanex.ru:5038), which can't be
// had here: one HTTPS server on 127.0.0.1:5038, compiled with the tests. stubs/hosts points both names at
// it; stubs/keystore.p12, the clients' trust store, holds its self-signed certificate for both.
// POST /api/users/mobile wants the Authorization value that the 'nenc' stand-in gives (NENC_BR) and a
// login=password line of stubs/users, and answers with a cabinet link holding a new token.
// GET /cabinet/<token>: 200 for a token it handed out, 403 for any other.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CrmServer {
    private val tokens = Collections.synchronizedSet(HashSet<String>())
    private var server: HttpsServer? = null

    /** Starts the server on its first call; later calls leave it running. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 5038), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/users/mobile", ::login)
            createContext("/cabinet/", ::cabinet)
            start()
        }
    }

    /** Stops the server, as when the API can't be reached; the next start() opens it again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun login(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.reader().readText())
        val br = System.getenv("NENC_BR").orEmpty()
        val users = File("stubs/users").readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        val password = users[body.optString("login")]
        when {
            br.isEmpty() || exchange.requestHeaders.getFirst("Authorization") != br ->
                reply(exchange, 401, JSONObject().put("message", "Приложение не авторизовано").toString())
            password != body.optString("password") ->
                reply(exchange, 401, JSONObject().put("message", "Неверный логин или пароль").toString())
            else -> {
                val token = UUID.randomUUID().toString()
                tokens.add(token)
                reply(exchange, 200, JSONObject().put("loginLink", "https://lk.ixdanex.ru:5038/cabinet/$token").toString())
            }
        }
    }

    private fun cabinet(exchange: HttpExchange) {
        val known = exchange.requestURI.path.removePrefix("/cabinet/") in tokens
        reply(exchange, if (known) 200 else 403, if (known) "<html><body>Личный кабинет</body></html>" else "Доступ запрещён")
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
