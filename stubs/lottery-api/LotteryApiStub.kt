// Stand-in for the lottery's web API that NationalLotteryApi calls, which cannot be reached here:
// a small HTTP server on this machine (the JDK's com.sun.net.httpserver) serving draws from the
// rows it is given. Each row has "id", "gameName" ("Lotto" or "Euro Millions"), "drawTime" (an ISO
// instant) and "status" ("CLOSED" with its results, or "OPEN" without); rows are served as they
// are. It answers the request forms that the app makes:
//   /draws?game-names=G&previous-draws=P&next-draws=N&size=S  the P latest closed and N next open draws of G
//   /draws?status=OPEN|CLOSED                                 every draw with that status, newest first
//   /draws/page?status=CLOSED&page=K&size=S                   page K of those
//   /draws/G/ID                                               one draw
//   /draws                                                    every draw, newest first
// The app is pointed at it with the JVM property numi.api.base=<baseUrl>.
package stubs.lotteryapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class LotteryApiStub(rows: List<JSONObject>) {
    /** The served rows; a test may replace them while the server runs. */
    @Volatile
    var rows: List<JSONObject> = rows

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext(PATH) { exchange -> exchange.use { answer(it) } }
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}$PATH"

    fun start(): LotteryApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(PATH).trim('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val size = query["size"]?.toIntOrNull()
        val body: Any? = when {
            path.isEmpty() -> JSONObject().put("draws", JSONArray(select(query).let { if (size != null) it.take(size) else it }))
            path == "page" -> {
                val page = query["page"]?.toIntOrNull() ?: 0
                val pageSize = size ?: 20
                val selected = select(query)
                JSONObject().put("draws", JSONArray(selected.drop(page * pageSize).take(pageSize)))
                    .put("page", page).put("totalElements", selected.size)
            }
            else -> {
                val (game, id) = path.split('/', limit = 2).let { it.first() to it.getOrNull(1) }
                rows.firstOrNull { it.optString("gameName") == game && it.optString("id") == id }
            }
        }
        val bytes = (body ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // No kept-alive connections, so a stopped server is refused at once.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The rows a query asks for, newest first. */
    private fun select(query: Map<String, String>): List<JSONObject> {
        val game = query["game-names"]
        val ofGame = rows.filter { game == null || it.optString("gameName") == game }.sortedByDescending(::date)
        val status = query["status"]
        return when {
            status != null -> ofGame.filter { it.optString("status") == status }
            "previous-draws" in query || "next-draws" in query -> {
                val previous = query["previous-draws"]?.toIntOrNull() ?: 0
                val next = query["next-draws"]?.toIntOrNull() ?: 0
                ofGame.filter { it.optString("status") == "OPEN" }.takeLast(next) +
                    ofGame.filter { it.optString("status") == "CLOSED" }.take(previous)
            }
            else -> ofGame
        }
    }

    private fun date(row: JSONObject): Instant = Instant.parse(row.getString("drawTime"))

    companion object {
        const val PATH = "/api/v4/draw-games/draws"

        fun fromFile(file: File): LotteryApiStub {
            val array = JSONArray(file.readText())
            return LotteryApiStub((0 until array.length()).map { array.getJSONObject(it) })
        }
    }
}
