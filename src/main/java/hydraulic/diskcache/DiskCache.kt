package hydraulic.diskcache

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.*

// A cache on disk: one directory per entry, named by its hashed key, holding a key file,
// an optional build-time file and the cached content.
class DiskCache(private val root: Path) {
    class CacheEntryInfo(val path: Path) {
        val hashedKey: String = path.name
        val key: String = path.resolve("key").readText()
        val totalSize: Long = Files.walk(path).use { files ->
            files.filter { it.isRegularFile() }.mapToLong { it.fileSize() }.sum()
        }
        val timeTakenToBuildSeconds: Double? =
            path.resolve("build-time").takeIf { it.exists() }?.readText()?.trim()?.toDouble()
        // The cache marks a use by touching the entry's directory.
        val timeSinceLastUsage: Duration = Duration.between(path.getLastModifiedTime().toInstant(), Instant.now())
        // What losing the entry would cost: slow builds count most, large and long-unused entries least.
        val entryCost: Double =
            (timeTakenToBuildSeconds ?: 0.0) / (totalSize / 1e6 + 1) / (timeSinceLastUsage.toHours() + 1)
    }

    // The cheapest entries come first, being the first to evict.
    val entriesInEvictionOrder: List<CacheEntryInfo>
        get() = root.listDirectoryEntries().mapNotNull(::entryAt).sortedBy { it.entryCost }

    fun getEntryByHashedKey(hashedKey: String): CacheEntryInfo? = entryAt(root.resolve(hashedKey))

    // A directory without a key file is not an entry.
    private fun entryAt(dir: Path) = dir.takeIf { it.resolve("key").exists() }?.let(::CacheEntryInfo)
}
