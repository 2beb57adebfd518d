/*
 * Tests DiskCache and printCacheEntries against three entries written to a fresh temporary
 * directory before each test. Output is captured by installing a TerminalPrintStream over a byte
 * buffer, with a recorded terminal whose ANSI level picks between the boxed table and CSV.
 */
package hydraulic.diskcache

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import hydraulic.app.printables.TerminalPrintStream
import hydraulic.diskcache.app.printCacheEntries
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.nio.file.Path
import kotlin.io.path.*
import kotlin.test.*

class DiskCacheTest {
    @TempDir
    lateinit var root: Path

    // An entry of size bytes in all: its key, its build time and a sparse content file.
    private fun entry(hashedKey: String, key: String, buildTime: String?, size: Long) {
        val dir = root.resolve(hashedKey).createDirectories()
        dir.resolve("key").writeText(key)
        buildTime?.let { dir.resolve("build-time").writeText(it) }
        // setLength leaves a sparse file, so 1.5 GB takes no real disk space; subtracting the key
        // and build-time lengths makes the entry's total exactly size, e.g. aa's content is
        // 1_500_000_000 - 4 - 2 bytes.
        RandomAccessFile("$dir/content", "rw").use { it.setLength(size - key.length - (buildTime ?: "").length) }
    }

    @BeforeTest
    fun entries() {
        // Costs with no idle hours: aa 90/1501 ≈ 0.06, bb 5/1.002 ≈ 4.99, and cc 0 for lack of a
        // build time.
        entry("aa", "beta", "90", 1_500_000_000)
        entry("bb", "alpha\nsecond line", "5", 2_000)
        entry("cc", "gamma", null, 999)
    }

    private fun print(ansiLevel: AnsiLevel, vararg hashedKeys: String, top: Int = 0, sortBy: String = "entryCost"): String {
        val bytes = ByteArrayOutputStream()
        val out = System.out
        System.setOut(TerminalPrintStream(Terminal(terminalInterface = TerminalRecorder(ansiLevel, 250)), bytes))
        try {
            DiskCache(root).printCacheEntries(hashedKeys.toList(), top, sortBy)
        } finally {
            System.setOut(out)
        }
        return bytes.toString(Charsets.UTF_8)
    }

    // Drops the CSV header and blank lines and keeps each row's two-letter hashed key.
    private fun hashedKeys(top: Int, sortBy: String) =
        print(AnsiLevel.NONE, top = top, sortBy = sortBy).lines().drop(1).filter { it.isNotEmpty() }.map { it.take(2) }

    @Test
    fun tableWithDecimalTotal() {
        val out = print(AnsiLevel.TRUECOLOR)
        assertContains(out, "┌")
        assertContains(out, "Total size: 1.5 GB across 3 entries.")
    }

    @Test
    fun csvWhenNotATerminal() {
        val rows = listOf("bb,alpha,2.00 KB,5.00 sec,4.99", "aa,beta,1.50 GB,1 min 30 sec,0.06", "cc,gamma,999 B,N/A,0.00")
        val csv = print(AnsiLevel.NONE).lines()
        assertEquals("Hashed Key,Key,Size,Build Time,Entry Cost,Time Since Last Usage", csv[0])
        // The last column is cut off because the time since last usage changes as the test runs;
        // bb's multi-line key shows only its first line.
        assertEquals(rows, csv.subList(1, 4).map { it.substringBeforeLast(',') })
        entry("dd", "say \"hi\", world", null, 100)
        // A field holding a comma or a quote is wrapped in quotes and its quotes are doubled.
        assertContains(print(AnsiLevel.NONE), "\ndd,\"say \"\"hi\"\", world\",100 B,")
    }

    @Test
    fun sortsInAnyCaseAndCutsToTop() {
        assertEquals(listOf("bb", "aa", "cc"), hashedKeys(0, "KEY"))
        assertEquals(listOf("aa", "bb"), hashedKeys(2, "size"))
        // A negative top, like 0, keeps every row; cc, having no build time, comes last.
        assertEquals(listOf("aa", "bb", "cc"), hashedKeys(-1, "buildtime"))
        val error = assertFailsWith<UserError> { print(AnsiLevel.NONE, sortBy = "cost") }
        assertEquals("Invalid sort column. Please use one of: key, size, buildTime, entryCost, lastUsage", error.message)
    }

    @Test
    fun fullKeysByHashedKey() {
        assertContains(print(AnsiLevel.NONE, "bb"), "${root.resolve("bb")}\n\nalpha\nsecond line\n")
        val error = assertFailsWith<UserError> { print(AnsiLevel.NONE, "bb", "dd") }
        assertEquals("No cache entry found for the given hashed key: dd", error.message)
    }

    @Test
    fun readsEntriesFromDisk() {
        root.resolve("bb/sub").createDirectories().resolve("file").writeBytes(ByteArray(500))
        // Set after creating sub, which would otherwise refresh bb's modification time to now.
        root.resolve("bb").toFile().setLastModified(System.currentTimeMillis() - 200 * 3_600_000)
        root.resolve("nokey").createDirectories()
        val cache = DiskCache(root)
        // 200 hours unused divides bb's cost by 201, below aa's.
        assertEquals(listOf("cc", "bb", "aa"), cache.entriesInEvictionOrder.map { it.hashedKey })
        assertEquals(2_500L, cache.getEntryByHashedKey("bb")!!.totalSize)
        assertNull(cache.getEntryByHashedKey("cc")!!.timeTakenToBuildSeconds)
        assertNull(cache.getEntryByHashedKey("nokey"))
    }
}
