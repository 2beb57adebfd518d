/*
 * Reads the cache directory, any hashed keys and the --top and --sort-by options from the command
 * line, then prints the cache through printCacheEntries. Bad arguments show usage and exit with
 * code 2; a UserError exits with 1, showing only its message.
 */
package hydraulic.diskcache.app

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.TerminalPrintStream
import hydraulic.diskcache.DiskCache
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val positional = mutableListOf<String>()
    var top = 0
    var sortBy = "entryCost"
    val iterator = args.iterator()
    // If --top or --sort-by is the last argument, next() throws, and a non-number after --top
    // makes toInt() throw; both lead to usage.
    try {
        for (arg in iterator) when (arg) {
            "--top" -> top = iterator.next().toInt()
            "--sort-by" -> sortBy = iterator.next()
            else -> positional += arg
        }
    } catch (e: RuntimeException) {
        usage()
    }
    if (positional.isEmpty()) usage()
    System.setOut(TerminalPrintStream(Terminal(), System.out))
    try {
        DiskCache(Path.of(positional[0])).printCacheEntries(positional.drop(1), top, sortBy)
    } catch (e: UserError) {
        System.err.println(e.message)
        exitProcess(1)
    }
}

private fun usage(): Nothing {
    System.err.println("Usage: diskcache CACHE_DIR [HASHED_KEY...] [--top N] [--sort-by key|size|buildTime|entryCost|lastUsage]")
    exitProcess(2)
}
