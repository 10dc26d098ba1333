package com.garvonia.smartlife

import android.app.Application
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class WallUpdateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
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
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test fun cleanupOldDeletesOnlyArchivesNotAboveTheInstalledVersion() {
        val built = File("target/smartlife.apk") // versionCode 1
        val archive = built.copyTo(File(updates, "a.apk"))
        val unreadable = File(updates, "b.apk").apply { writeText("no archive") }
        val other = built.copyTo(File(updates, "c.zip"))
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.versionCode = 0
        WallUpdate.cleanupOld(app)
        assertTrue(archive.exists())
        installed.versionCode = 1
        WallUpdate.cleanupOld(app)
        assertFalse(archive.exists())
        assertTrue(unreadable.exists() && other.exists())
    }

    @Test fun installStartsTheInstallerOnlyOnASharedFile() {
        val apk = File(updates, "ExamenWall-2.0.apk").apply { writeText("apk") }
        assertTrue(WallUpdate.install(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.garvonia.smartlife.files/update/ExamenWall-2.0.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        assertFalse(WallUpdate.install(app, File(app.filesDir, "ExamenWall-2.0.apk")))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
