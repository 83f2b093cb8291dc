/*
 * Runs the updater in a child JVM against a temp directory holding an old target jar and a staged
 * new one. After each run, the tests check the target's contents, the .bak backup, the staged
 * file, updater.log and a marker file. The relaunch command is "touch" on that marker, so the
 * marker's existence shows the relaunch ran.
 */
package de.galtezo.updater

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdaterMainTest {
    private val dir = Files.createTempDirectory("updater")
    private val target = dir.resolve("app.jar")
    private val stage = dir.resolve("new.jar")
    private val mark = dir.resolve("relaunched")

    init {
        Files.writeString(target, "old")
        Files.writeString(stage, "new")
    }

    // main ends with exitProcess, so the real program runs in a child JVM
    private fun runUpdater(vararg args: String): Int {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val cp = System.getProperty("java.class.path")
        // The child runs with dir as its working directory, and log() reads updater.log from that
        // same directory.
        return ProcessBuilder(java, "-cp", cp, "de.galtezo.updater.UpdaterMainKt", *args)
            .directory(dir.toFile()).inheritIO().start().waitFor()
    }

    private fun update(pid: Long) = runUpdater(
        "--pid", "$pid", "--stage", "$stage", "--target", "$target", "--relaunch", "touch", "$mark"
    )

    private fun log() = Files.readString(dir.resolve("updater.log"))

    private fun assertRelaunched() {
        // Polls up to 50 times at 100 ms, about five seconds, so the marker still counts if touch
        // finishes after the updater has returned.
        repeat(50) { if (Files.exists(mark)) return else Thread.sleep(100) }
        assertTrue(Files.exists(mark), "relaunch command did not run")
    }

    @Test
    fun swapsTheStagedJarInAfterTheAppExits() {
        // The sleeping process plays the running app, so the updater must outlast it before
        // swapping.
        val app = ProcessBuilder("sleep", "2").start()
        assertEquals(0, update(app.pid()))
        assertFalse(app.isAlive)
        assertEquals("new", Files.readString(target))
        assertEquals("old", Files.readString(dir.resolve("app.jar.bak")))
        assertFalse(Files.exists(stage))
        assertRelaunched()
        assertTrue("swapped new jar into $target" in log())
    }

    @Test
    fun keepsTheCurrentJarAndRelaunchesWhenTheSwapFails() {
        // The pid belongs to a process that has already exited, and deleting the staged jar makes
        // the swap fail.
        val app = ProcessBuilder("true").start()
        app.waitFor()
        Files.delete(stage)
        assertEquals(0, update(app.pid()))
        assertTrue("ERROR during swap" in log())
        assertEquals("old", Files.readString(target))
        assertRelaunched()
    }

    @Test
    fun doesNothingWithoutARelaunchCommand() {
        // Without --relaunch the exit code is still 0, but no file is touched.
        assertEquals(0, runUpdater("--pid", "1", "--stage", "$stage", "--target", "$target"))
        assertTrue("missing arguments" in log())
        assertEquals("old", Files.readString(target))
        assertTrue(Files.exists(stage))
        assertFalse(Files.exists(dir.resolve("app.jar.bak")))
    }
}
