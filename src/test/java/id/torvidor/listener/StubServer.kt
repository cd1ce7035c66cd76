package id.torvidor.listener

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The stand-in server of stubs/ on a free port, keeping the lines it prints. */
class StubServer(token: String, invoices: Map<String, Long> = emptyMap()) : AutoCloseable {
    private val server = PaymentsServerStub.start(
        0, token, System.getProperty("javax.net.ssl.trustStore"), "changeit", LinkedHashMap(invoices)
    )
    private val console = System.out
    private val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
    val url = "https://localhost:${server.address.port}"

    fun lines() = printed.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }

    override fun close() {
        server.stop(0)
        System.setOut(console)
    }
}
