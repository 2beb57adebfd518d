package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.terminal.Terminal
import java.io.OutputStream
import java.io.PrintStream

interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)
}

// True when output goes to an interactive terminal that takes ANSI styles; false when piped or redirected.
val Terminal.fancy: Boolean
    get() = terminalInfo.outputInteractive && terminalInfo.ansiLevel != AnsiLevel.NONE

// Installed as System.out, so println hands printables and widgets to the terminal.
class TerminalPrintStream(private val terminal: Terminal, out: OutputStream) : PrintStream(out, true, Charsets.UTF_8) {
    override fun println(x: Any?) = when (x) {
        is PrettyPrintable -> x.print(terminal, this)
        is Widget -> println(terminal.render(x))
        else -> super.println(x)
    }
}
