/*
 * Prints the entries of a DiskCache to the terminal in one of two modes. Given hashed keys, it
 * prints each matching entry's path and full key as Markdown. Otherwise it sorts all entries by a
 * named column, optionally keeps only the first few, and wraps them in a PrettyPrintable. That
 * object draws a bordered table on a fancy terminal and falls back to CSV text elsewhere. The
 * table and the CSV both take their cell text from the same columns helper.
 */
package hydraulic.diskcache.app

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.rendering.BorderType
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.table.Borders
import com.github.ajalt.mordant.table.ColumnWidth
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.text.truncate
import hydraulic.utils.error.UserError
import java.io.PrintStream
import java.time.Duration

/**
 * A non-empty hashedKeys list takes precedence, and top and sortBy are then ignored; a top of zero
 * or less means no limit.
 */
fun DiskCache.printCacheEntries(
    hashedKeys: List<String>? = null,
    top: Int = 0,
    sortBy: String = "entryCost",
) {
    if (!hashedKeys.isNullOrEmpty()) {
        for (hashedKey in hashedKeys) {
            // An unknown key throws UserError midway, so entries printed before it stay on screen.
            val entry = getEntryByHashedKey(hashedKey)
                ?: throw UserError("No cache entry found for the given hashed key: $hashedKey")
            println(Markdown("# $hashedKey"))
            println(Markdown("**${entry.path}**"))
            println()
            println(entry.key)
            println()
        }
        return
    }

    // Kotlin's sorts are stable, so entries that tie on the chosen column keep this eviction
    // order.
    val entries = entriesInEvictionOrder
    // Matching is case-insensitive, so "buildTime" hits "buildtime". Every column except key sorts
    // descending, which for lastusage puts the longest-unused entries first, and a missing build
    // time counts as 0.0.
    val sortedEntries = when (sortBy.lowercase()) {
        "key" -> entries.sortedBy { it.key }
        "size" -> entries.sortedByDescending { it.totalSize }
        "buildtime" -> entries.sortedByDescending { it.timeTakenToBuildSeconds ?: 0.0 }
        "entrycost" -> entries.sortedByDescending { it.entryCost }
        "lastusage" -> entries.sortedByDescending { it.timeSinceLastUsage }
        else -> throw UserError("Invalid sort column. Please use one of: key, size, buildTime, entryCost, lastUsage")
    }

    // Taking 3 of 10 entries keeps the first three; a top larger than the list keeps them all.
    val resultList = if (top > 0) {
        sortedEntries.take(top)
    } else {
        sortedEntries
    }

    println(object : PrettyPrintable {
        override fun print(terminal: Terminal, stream: PrintStream) {
            if (terminal.fancy) {
                // A total of 2_500_000_000 bytes prints "2.5 GB", while exactly 1_000_000_000 is
                // not above the threshold and prints "1000.00 MB".
                val sizeSum = resultList.sumOf { it.totalSize }
                val sizeMsg = if (sizeSum > 1_000_000_000) {
                    "%.1f GB".format(sizeSum / 1e9)
                } else {
                    "%.2f MB".format(sizeSum / 1e6)
                }
                val entryTable = table {
                    borderType = BorderType.SQUARE
                    borderStyle = TextColors.brightBlue
                    tableBorders = Borders.ALL
                    // Column 0 holds the hashed key and column 5 the last usage; the other columns
                    // size themselves.
                    column(0) {
                        width = ColumnWidth.Fixed(16)
                    }
                    column(5) {
                        width = ColumnWidth.Fixed(10)
                    }
                    header {
                        style = TextStyle(
                            color = TextColors.brightYellow,
                            bold = true,
                        )
                        row {
                            cells("Hashed Key", "Key", "Size", "Build Time", "Cost", "Last usage")
                        }
                    }
                    body {
                        // The body rows have no borders between cells, though the table keeps its
                        // outer border.
                        cellBorders = Borders.NONE
                        resultList.forEach { row(*columns(it)) }
                    }
                }
                stream.println(entryTable)
                stream.println()
                stream.println("Total size: $sizeMsg across ${resultList.size} entries.")
            } else {
                // Without table support the CSV text from toString is printed instead.
                stream.println(toString())
            }
        }

        // Plain CSV form, used when the terminal can't render tables.
        override fun toString(): String {
            return buildString {
                append("Hashed Key,Key,Size,Build Time,Entry Cost,Time Since Last Usage\n")
                resultList.forEach {
                    // A field holding a comma, a quote or a line break is quoted, with its quotes doubled.
                    append(columns(it).joinToString(",") { field ->
                        if (field.any { c -> c in ",\"\r\n" }) "\"${field.replace("\"", "\"\"")}\"" else field
                    })
                    append('\n')
                }
            }
        }

        private fun columns(entry: DiskCache.CacheEntryInfo): Array<String> {
            // Only the key's first line is shown, cut to at most 120 characters.
            val key = entry.key.substringBefore('\n').truncate(120)
            val size = formatSize(entry.totalSize)
            val buildTime = formatBuildTime(entry.timeTakenToBuildSeconds)
            val entryCost = "%.2f".format(entry.entryCost)
            val timeSinceLastUsage = formatTimeSinceLastUsage(entry.timeSinceLastUsage)

            return arrayOf(
                entry.hashedKey,
                key,
                size,
                buildTime,
                entryCost,
                timeSinceLastUsage
            )
        }

        private fun formatSize(size: Long): String =
            when {
                // The thresholds are decimal, so 1_500 prints "1.50 KB" and 999 prints "999 B".
                size >= 1_000_000_000 -> "%.2f GB".format(size / 1e9)
                size >= 1_000_000 -> "%.2f MB".format(size / 1e6)
                size >= 1_000 -> "%.2f KB".format(size / 1e3)
                else -> "$size B"
            }

        private fun formatBuildTime(seconds: Double?): String = when {
            seconds == null -> "N/A"
            // For example, 125.7 seconds gives "2 min 5 sec" with the fraction dropped, and 45.678
            // gives "45.68 sec".
            seconds >= 60 -> "%d min %d sec".format(
                (seconds / 60).toInt(), (seconds % 60).toInt()
            )

            else -> "%.2f sec".format(seconds)
        }

        private fun formatTimeSinceLastUsage(age: Duration): String {
            return when {
                // Only the largest whole unit is shown, so 26 hours prints "1 days" and 90 seconds
                // prints "1 minutes".
                age.toDays() > 0 -> "${age.toDays()} days"
                age.toHours() > 0 -> "${age.toHours()} hours"
                age.toMinutes() > 0 -> "${age.toMinutes()} minutes"
                else -> "${age.seconds} seconds"
            }
        }
    })
}
