/*
 * Self-update flow: check fetches a JSON version manifest, download saves that release's APK under
 * cache/update and verifies its SHA-256, and install passes the file to the system package
 * installer through a content URI. Both check and download run on one shared background thread,
 * and their callbacks are posted to the main thread. check only reports the manifest, so comparing
 * versionCode with installedCode is left to the caller. canInstall and
 * openInstallPermissionSettings deal with the unknown-sources permission before install, and
 * cleanupOld removes cached APKs that are no newer than the installed version.
 */
package com.garvonia.smartlife

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 自更新：联网拉一份服务器上的版本清单，把安装包下下来，校验 sha256，
 * 再拉起安装器装上。
 *
 * sha256 校验不对就删掉安装包，按失败处理。
 *
 * 错误全吞掉：今天装不上，明天再来。
 */
object WallUpdate {

    internal const val TAG = "ExamenWall"

    /** 版本清单：JSON 里有 versionCode/versionName/apkUrl/sha256。 */
    const val MANIFEST_URL =
        "https://update-server.example/wall/version.json"

    data class Remote(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        /** hex；可缺失 ⇒ 不校验。 */
        val sha256: String?,
    )

    /**
     * A single thread runs checks and downloads one at a time, in the order they were submitted,
     * so two downloads never write the same APK file at once.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Callbacks are posted here so callers receive them on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * mkdirs runs on every call because the system may clear cacheDir between uses.
     */
    private fun dir(ctx: Context): File =
        File(ctx.cacheDir, "update").apply { mkdirs() }

    /** 当前装上的 versionCode（拿不到当 0）。 */
    internal fun installedCode(ctx: Context): Int = try {
        // If the lookup fails this returns 0, so any manifest versionCode of 1 or more counts as
        // newer.
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (_: Throwable) { 0 }

    /**
     * 拉版本清单。**onResult(null) == 清单拿不到**（非 200、断网、解析出错等）。
     * 不用等——在后台线程跑，回调打到主线程。
     */
    fun check(context: Context, onResult: (Remote?) -> Unit) {
        io.execute {
            // Any exception (network, missing JSON key, bad JSON) becomes null, the same as a
            // non-200 response.
            val remote = runCatching { fetchRemote() }.getOrNull()
            main.post { onResult(remote) }
        }
    }

    private fun fetchRemote(): Remote? {
        val conn = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Asks intermediate caches not to serve a stale manifest.
        conn.setRequestProperty("Cache-Control", "no-cache")
        return try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                // 清单不可用——不报错，跳过这次检查。
                Log.i(TAG, "版本清单不可用（HTTP ${conn.responseCode}），跳过更新检查")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // getInt and getString throw when versionCode or apkUrl is missing. A missing
            // versionName becomes "", and a blank sha256 becomes null, which turns off
            // verification.
            val o = JSONObject(body)
            Remote(
                versionCode = o.getInt("versionCode"),
                versionName = o.optString("versionName"),
                apkUrl = o.getString("apkUrl"),
                sha256 = o.optString("sha256").takeIf { it.isNotBlank() },
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 后台下载 [remote] 的安装包，校验，并调 [onReady] 送上（主线程）已经校验好的
     * [File]。失败时调 [onFailed]（带理由）。本机上有校验通过的缓存文件就直接用。
     */
    fun download(
        context: Context,
        remote: Remote,
        onReady: (File) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        io.execute {
            // The name uses versionName, or versionCode when the name is blank; for example,
            // versionCode 42 with no name gives a file ending in "-42.apk".
            val out = File(dir(context), "ExamenWall-${remote.versionName.ifBlank { remote.versionCode.toString() }}.apk")
            val result = runCatching {
                // A cached file is reused only when a hash is known and matches. With no sha256,
                // the file is always downloaded again.
                if (out.exists() && remote.sha256 != null &&
                    sha256Of(out).equals(remote.sha256, ignoreCase = true)) {
                    Log.i(TAG, "安装包已在本地且校验通过，直接用")
                    return@runCatching
                }
                Log.i(TAG, "开始下载 ${remote.apkUrl}")
                val conn = URL(remote.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 60_000
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK)
                        error("HTTP ${conn.responseCode}")
                    // FileOutputStream overwrites any earlier file of the same name. If the copy
                    // throws, result is a failure and onFailed is called.
                    conn.inputStream.use { input ->
                        FileOutputStream(out).use { output -> input.copyTo(output) }
                    }
                } finally {
                    conn.disconnect()
                }
                // With no expected hash, the downloaded file is accepted without a check.
                val expected = remote.sha256 ?: return@runCatching
                val actual = sha256Of(out)
                if (!actual.equals(expected, ignoreCase = true)) {
                    // The file is deleted first, so a mismatched package is neither handed to
                    // onReady nor reused as a cached copy.
                    out.delete()
                    error("sha256 不匹配：期望 $expected，实际 $actual")
                }
            }
            main.post {
                // A success with no file on disk is still reported through onFailed, using the
                // fallback message.
                val file = out.takeIf { it.exists() }
                if (result.isSuccess && file != null) {
                    onReady(file)
                } else {
                    onFailed(result.exceptionOrNull()?.message ?: "下载失败")
                }
            }
        }
    }

    /**
     * The file is read in chunks, so a large APK is never held in memory whole. The result is
     * lowercase hex, two digits per byte, 64 characters in all.
     */
    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * 用安装器确认框把下好的安装包拉起来。
     *
     * 失败（没授"允许本应用安装未知应用"权限、文件没分享出来等）别抛——
     * 记日志，返回 false。
     */
    fun install(context: Context, apk: File): Boolean {
        return try {
            // The content URI and FLAG_GRANT_READ_URI_PERMISSION let the installer read a file in
            // this app's private cache. FLAG_ACTIVITY_NEW_TASK is needed because context may not
            // be an Activity.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            true
        } catch (e: Throwable) {
            Log.w(TAG, "拉不起安装器：${e.message}")
            false
        }
    }

    /**
     * 本应用能否安装未知来源应用（8.0 以下总为 true）。
     */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** 打开"允许此来源安装"设置页。 */
    fun openInstallPermissionSettings(context: Context) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            // 退而打开不带包名的设置页
            try {
                // The general unknown-sources list is opened when the per-package page cannot be
                // started.
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) {}
        }
    }

    /**
     * 删掉缓存里版本不高于已装版本的安装包。
     */
    fun cleanupOld(context: Context) {
        val code = installedCode(context)
        dir(context).listFiles()?.forEach { f ->
            if (f.extension != "apk") return@forEach
            val archived = try {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(f.absolutePath, 0)?.versionCode ?: -1
            } catch (_: Throwable) { -1 }
            // An unreadable archive gives -1 and is kept. For example, with 42 installed, a cached
            // 40 is deleted and a cached 43 is kept.
            if (archived in 1..code && f.delete()) {
                Log.i(TAG, "已删除装完的旧安装包 ${f.name}（v$archived）")
            }
        }
    }
}
