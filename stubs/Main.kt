// Runs the stand-in servers on their own (StubServer.kt: catalogue, stream, covers, update feed;
// SocialStub.kt: social API; data in stubs/catalog.json), started from the project folder as the
// class stubs.MainKt with an optional port (default 8787).
package stubs

fun main(args: Array<String>) {
    StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Stand-in servers on ${StubServer.base}")
    StubServer.data.getJSONObject("social").getJSONArray("users").objects().forEach {
        println("  account ${it.getString("username")}: ${it.getString("email")} / ${it.getString("password")}")
    }
    Thread.currentThread().join()
}
