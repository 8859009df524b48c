// This is a stand-in for the app's backend, which can't be had here.
// Runs the stub by hand: args = [port (default 8089)] [data file (default stubs/api/catalog.json)].
package com.eldalix.stub

import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8089
    val data = File(args.getOrNull(1) ?: "stubs/api/catalog.json")
    val server = ApiStubServer(data).start(port)
    println("API stub listening on ${server.baseUrl} (data: ${data.path})")
}
