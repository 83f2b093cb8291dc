/*
 * Replaces an application's jar with a staged copy once the given process has exited, then starts
 * the relaunch command. main parses the flags, waits for the pid, copies the current target to a
 * .bak sibling, moves the staged file over it with retries, and relaunches. If the swap fails, the
 * error is logged and the relaunch still runs. Log lines build up in memory and are written once,
 * just before exit.
 */
package de.galtezo.updater

import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.system.exitProcess

/**
 * Nothing reaches disk until writeLog runs.
 */
private val logBuffer = StringBuilder()
private fun log(message: String) {
    logBuffer.appendLine(message)
}

fun main(argv: Array<String>) {
    var pid: Long? = null
    var stage: Path? = null
    var target: Path? = null
    val relaunch = mutableListOf<String>()
    var i = 0
    while (i < argv.size) {
        when (argv[i]) {
            "--pid" -> pid = argv[++i].toLong()
            "--stage" -> stage = Path.of(argv[++i])
            "--target" -> target = Path.of(argv[++i])
            "--relaunch" -> {
                // --relaunch takes every remaining argument as the command, so it must come last.
                // For example, "--pid 7 --relaunch java -jar app.jar" gives [java, -jar, app.jar].
                relaunch += argv.drop(i + 1)
                i = argv.size
            }
        }
        i++
    }
    log("updater start: pid=$pid stage=$stage target=$target relaunch=$relaunch")
    if (pid == null || stage == null || target == null || relaunch.isEmpty()) {
        log("missing arguments — nothing to do (this program is launched by the app, not run directly)")
        writeLog(target)
        exitProcess(0)
    }
    try {
        waitForExit(pid)
        log("main process $pid exited")
        if (Files.exists(target)) {
            // For app.jar the backup is app.jar.bak in the same directory, overwritten on each
            // run.
            val backup = target.resolveSibling(target.fileName.toString() + ".bak")
            Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING)
            log("backed up current jar")
        }
        swap(stage, target)
        log("swapped new jar into $target")
    } catch (e: Exception) {
        log("ERROR during swap: ${stackTrace(e)}")
    }
    try {
        ProcessBuilder(relaunch).inheritIO().start()
        log("relaunched: $relaunch")
    } catch (e: Exception) {
        log("ERROR during relaunch: ${stackTrace(e)}")
    }
    writeLog(target)
    exitProcess(0)
}

private fun writeLog(target: Path?) {
    // Without a target the log goes to the working directory, and APPEND keeps earlier runs.
    val dir = target?.parent ?: Path.of(System.getProperty("user.dir"))
    try {
        Files.writeString(dir.resolve("updater.log"), logBuffer.toString(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    } catch (_: Exception) {
        // best-effort logging only
    }
}

private fun stackTrace(e: Throwable): String {
    val writer = StringWriter()
    e.printStackTrace(PrintWriter(writer))
    return writer.toString()
}

private fun waitForExit(pid: Long) {
    // An unknown or already exited pid gives no handle, so there is no wait.
    val handle = ProcessHandle.of(pid).orElse(null) ?: return
    // The wait stops after 60 s even if the process is still alive.
    val deadline = System.nanoTime() + 60_000_000_000L
    while (handle.isAlive && System.nanoTime() < deadline) {
        Thread.sleep(200)
    }
}

private fun swap(stage: Path, target: Path) {
    var lastError: Exception? = null
    // Up to 50 tries, 200 ms apart, so about 10 s. The return inside the lambda leaves swap on
    // success.
    repeat(50) {
        try {
            Files.move(stage, target, StandardCopyOption.REPLACE_EXISTING)
            return
        } catch (e: Exception) {
            lastError = e
            Thread.sleep(200)
        }
    }
    throw IllegalStateException("could not swap jar into $target", lastError)
}
