// A stand-in for the backend, for this machine only: started with
//   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=tornenix.backend.MainKt \
//       [-Dbackend.nats=4222 -Dbackend.http=8480 -Dbackend.https=8443 -Dbackend.work=/tmp/tornenix-backend]
// (or with the same options as arguments: --nats 4222 --http 8480 --https 8443 --work <dir>)
// it runs until `quit` (or until it is stopped), reading one operator command a line from stdin.
package tornenix.backend

import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.jsonObject
import tornenix.protocol.EmergencyMessagePresentation
import tornenix.protocol.ProtocolJson

private const val HELP = """commands:
  list                                   devices, and open pairings with their codes
  claim <code> [name]                    claim the pairing that shows <code>
  state <deviceId> <file>...             publish a DeviceState whose manifest lists the files as blobs
  emergency <deviceId|nodeId> <takeover|banner|record> <headline...>
  clear <emergency key>                  delete an emergency message
  call <deviceId> <method> [params]      call an RPC (params JSON; "${'$'}upload" stands for a fresh upload target)
  deployment <nodeName> [file]           write a signed deployment file (default: <work>/<nodeName>.jws)
  quit"""

fun main(args: Array<String>) {
    val given = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val opt = { name: String -> given[name] ?: System.getProperty("backend.$name") }
    val backend = Backend(
        opt("nats")?.toInt() ?: 4222,
        opt("http")?.toInt() ?: 8480,
        opt("https")?.toInt() ?: 8443,
    ).start(File(opt("work") ?: File(System.getProperty("java.io.tmpdir"), "tornenix-backend").path))
    Runtime.getRuntime().addShutdownHook(Thread { backend.close() })
    println("type help for the commands")
    while (true) {
        // Without stdin (started in the background) it keeps serving until it is stopped.
        val line = readLine() ?: Thread.currentThread().join().let { "" }
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) continue
        if (words[0] == "quit") break
        try {
            run(backend, words, line)
        } catch (e: Exception) {
            println("! ${e.message ?: e}")
        }
    }
    exitProcess(0)
}

private fun run(b: Backend, w: List<String>, line: String) {
    when (w[0]) {
        "help" -> println(HELP)
        "list" -> {
            b.devices.values.forEach { println("device ${it.deviceId} \"${it.name}\" node ${it.node}, last seen ${it.seenAt ?: "never"}") }
            b.pairings.values.filter { it.claim == null }.forEach { println("pairing ${it.pairingId}: code ${it.code} until ${it.codeExpiresAt}") }
        }
        "claim" -> println(b.claim(w[1], w.drop(2).joinToString(" ").ifEmpty { null }).let { "claimed: ${it.deviceId}" })
        "state" -> println(b.publishState(w[1], w.drop(2).map { File(it) }.onEach { require(it.isFile) { "no file $it" } }).manifest.url)
        "emergency" -> println(b.emergency(w[1], EmergencyMessagePresentation.valueOf(w[2].replaceFirstChar { it.uppercase() }), w.drop(3).joinToString(" ")))
        "clear" -> b.clearEmergency(w[1])
        "call" -> {
            val raw = line.trim().split(Regex("\\s+"), 4).getOrElse(3) { "{}" }
            val upload = b.upload("${w[1]}-${w[2]}-${System.currentTimeMillis()}")
            val params = ProtocolJson.json.parseToJsonElement(raw.replace("\"\$upload\"", upload.toString())).jsonObject
            val call = b.call(w[1], w[2], params)
            println(call.reply)
            call.events.forEach { println("job event: $it") }
        }
        "deployment" -> {
            val file = File(w.getOrElse(2) { File(b.workDir, "${w[1]}.jws").path })
            file.writeText(b.deploymentFile(w[1]))
            println("wrote $file")
        }
        else -> println("unknown command; type help")
    }
}
