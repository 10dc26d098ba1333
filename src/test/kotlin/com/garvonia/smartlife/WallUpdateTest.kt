/*
 * Tests WallUpdate and WallActivity under Robolectric against a local UpdateServer that serves the
 * files of a temporary folder, so publishing a file there makes it fetchable. Asynchronous
 * WallUpdate calls go through await, which idles the main looper until their callback delivers one
 * value. Installer and settings launches are checked by reading the next activity the shadow
 * application recorded. The activity tests publish a manifest and archive, launch WallActivity,
 * and then wait on later checks so the activity's jobs have finished before asserting.
 */
package com.garvonia.smartlife

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts a job and runs the main looper until its callback has come (20 s at most). */
fun <T> await(start: ((T) -> Unit) -> Unit): T {
    // Every callback value is collected, so single() below fails both when none came and when more
    // than one did.
    val got = ArrayList<T>()
    start { got += it }
    // 4000 rounds of 5 ms make the bound; each waiting round idles the main looper so callbacks
    // posted there run, and rounds after the first value do nothing.
    repeat(4000) { if (got.isEmpty()) Thread.sleep(5).also { shadowOf(Looper.getMainLooper()).idle() } }
    return got.single()
}

/**
 * Creates missing parent folders so UpdateServer serves the text at the same path, and returns the
 * file so a test can delete it later.
 */
fun TemporaryFolder.publish(path: String, text: String) =
    File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class WallUpdateTest {
    @get:Rule val www = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The cache's update folder, which the expected installer URIs map to the update segment.
     */
    private val updates = File(app.cacheDir, "update").apply { mkdirs() }

    @Test fun canInstallFollowsThePackageManager() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(WallUpdate.canInstall(app))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(WallUpdate.canInstall(app))
    }

    @Test fun opensTheInstallSettingOfThisPackage() {
        WallUpdate.openInstallPermissionSettings(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.garvonia.smartlife", intent.dataString)
        // The flags must equal NEW_TASK exactly, so any extra flag on the intent fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test fun cleanupOldDeletesOnlyArchivesNotAboveTheInstalledVersion() {
        // Needs the packaged build output at this path relative to the working directory.
        val built = File("target/smartlife.apk") // versionCode 1
        val archive = built.copyTo(File(updates, "a.apk"))
        val unreadable = File(updates, "b.apk").apply { writeText("no archive") }
        val other = built.copyTo(File(updates, "c.zip"))
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Installed code 0 leaves the archive's code 1 newer, so the first cleanup keeps it; at
        // installed code 1 it is no longer newer and the second cleanup deletes it.
        installed.versionCode = 0
        WallUpdate.cleanupOld(app)
        assertTrue(archive.exists())
        installed.versionCode = 1
        WallUpdate.cleanupOld(app)
        assertFalse(archive.exists())
        // The text file does not parse as an archive and c.zip lacks the .apk name, and the test
        // expects both to survive.
        assertTrue(unreadable.exists() && other.exists())
    }

    @Test fun installStartsTheInstallerOnlyOnASharedFile() {
        val apk = File(updates, "ExamenWall-2.0.apk").apply { writeText("apk") }
        assertTrue(WallUpdate.install(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI is the authority, the provider root name update and the file name, which the
        // FileProvider derives for a file under the cache's update folder.
        assertEquals("content://com.garvonia.smartlife.files/update/ExamenWall-2.0.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // A file under filesDir lies outside the configured cache root, so install reports false
        // and starts nothing.
        assertFalse(WallUpdate.install(app, File(app.filesDir, "ExamenWall-2.0.apk")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun checkReadsThePublishedManifest() {
        UpdateServer(www.root).use {
            // Before version.json exists the server answers 404 and check delivers null.
            assertNull(await { WallUpdate.check(app, it) })
            www.publish("wall/version.json", """{"versionCode":2,"versionName":"2.0","apkUrl":"https://a/b.apk","sha256":" "}""")
            // A blank sha256 in the manifest comes back as null in Remote.
            assertEquals(WallUpdate.Remote(2, "2.0", "https://a/b.apk", null), await { WallUpdate.check(app, it) })
        }
    }

    @Test fun downloadChecksTheSha256AndReusesAMatchingCachedFile() {
        // Lower-case hex SHA-256 of the bytes "v2", the exact content published below.
        val sha = MessageDigest.getInstance("SHA-256").digest("v2".toByteArray()).joinToString("") { "%02x".format(it) }
        val remote = WallUpdate.Remote(2, "2.0", "https://update-server.example/wall/new.apk", sha)
        val out = File(updates, "ExamenWall-2.0.apk")
        UpdateServer(www.root).use {
            val published = www.publish("wall/new.apk", "v2")
            // One lambda serves as both onReady and onFailed, so await returns whichever comes:
            // here the failure, whose text starts with sha256, with no file left at out.
            val failed = await<Any> { WallUpdate.download(app, remote.copy(sha256 = "00"), it, it) }
            assertTrue(failed.toString().startsWith("sha256"))
            assertFalse(out.exists())
            assertEquals(out, await<Any> { WallUpdate.download(app, remote, it, it) })
            assertEquals("v2", out.readText())
            // With the served file gone the server would answer 404, so this success shows that a
            // cached file with a matching hash is reused.
            published.delete()
            assertEquals(out, await<Any> { WallUpdate.download(app, remote, it, it) })
        }
    }
}

/**
 * Runs the whole activity flow against published manifests, with versionCode 1 taken as installed.
 */
@RunWith(RobolectricTestRunner::class)
class WallActivityTest {
    @get:Rule val www = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Publishes [versionCode] (1 is installed), starts the app and gives what it started. */
    private fun start(versionCode: Int, canInstall: Boolean): Intent? {
        // The archive text depends on the version and no sha256 is published, so any downloaded
        // content is accepted.
        www.publish("wall/a.apk", "v$versionCode")
        www.publish("wall/version.json", """{"versionCode":$versionCode,"versionName":"$versionCode.0","apkUrl":"https://update-server.example/wall/a.apk"}""")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        UpdateServer(www.root).use {
            // setup runs onCreate, which starts cleanup and the manifest check.
            Robolectric.buildActivity(WallActivity::class.java).setup()
            // WallUpdate runs its jobs in turn: these two checks end after the activity's.
            repeat(2) { await<Any?> { WallUpdate.check(app, it) } }
        }
        // Only the first started activity is read: the installer, the settings screen, or null
        // when nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    @Test fun newerVersionIsDownloadedAndInstalled() {
        val intent = start(2, canInstall = true)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.garvonia.smartlife.files/update/ExamenWall-2.0.apk", intent.dataString)
    }

    @Test fun withoutInstallPermissionOpensTheSetting() =
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, start(2, canInstall = false)!!.action)

    @Test fun sameVersionDownloadsAndStartsNothing() {
        assertNull(start(1, canInstall = true))
        // At the installed version no ExamenWall-1.0.apk is written to the update folder.
        assertFalse(File(app.cacheDir, "update/ExamenWall-1.0.apk").exists())
    }
}
