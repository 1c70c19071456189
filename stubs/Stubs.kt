// Test-side plumbing for the replacements of the app's outside servers (stubs/): each one runs
// on 127.0.0.1, and the app's fixed https hosts are sent to it over http, so nothing leaves
// this machine. A host without a running replacement refuses the connection.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler

object Stubs {
    init {
        // Once a JVM; a second sandbox's try finds the handler in place, and it reads the
        // ports from system properties, which every sandbox shares.
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") Https else null } }
    }

    private object Https : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty("stubs.${u.host}") ?: throw IOException("no server here for ${u.host}")
            return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection(Proxy.NO_PROXY)
        }
    }

    // All four start with the first use of Stubs, with the account and key the tests and the
    // start use.
    val stremio = StremioApi(mapOf("walt@example.com" to "blue sky"))
    val cinemeta = Cinemeta()
    val player = PlayerServer(setOf("key-walt"))
    val updates = UpdateServer()

    fun serve(host: String, handle: (HttpExchange) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try { handle(ex) } catch (t: Exception) { reply(ex, 500, t.toString()) } finally { ex.close() }
        }
        server.start()
        System.setProperty("stubs.$host", server.address.port.toString())
    }

    fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString())

    fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&")
        .filter { "=" in it }.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    fun reply(ex: HttpExchange, code: Int, body: Any = "", type: String = "application/json") {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
