// Stand-in for the ride backend's alert-state call, for the tests: a small HTTP server on
// 127.0.0.1 that answers whether a ride's request still waits for a driver.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RideBackend(@Volatile var token: String, apiKey: String) : AutoCloseable {
  /** Ride ids whose request still waits for a driver. */
  val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/rest/v1/rpc/location_driver_alert_state") { exchange ->
      exchange.use {
        val body = it.requestBody.bufferedReader().readText()
        val authorized = it.requestHeaders.getFirst("apikey") == apiKey &&
          it.requestHeaders.getFirst("Authorization") == "Bearer $token"
        if (!authorized) {
          it.sendResponseHeaders(401, -1)
        } else {
          val reply = (JSONObject(body).optString("p_ride") in pending).toString().toByteArray()
          it.sendResponseHeaders(200, reply.size.toLong())
          it.responseBody.write(reply)
        }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
