/*
 * Deletes stale update archives on each creation, then asks WallUpdate for the published manifest
 * and, from its callback, downloads and installs a strictly newer version.
 */
package com.garvonia.smartlife

import android.app.Activity
import android.os.Bundle
import android.util.Log

/** 启动即自更新：清旧包，查清单，有新版就下载，再拉起安装器（不许装就打开设置页）。 */
class WallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WallUpdate.cleanupOld(this)
        // Nothing is downloaded when the manifest is missing or its versionCode is not above the
        // installed one.
        WallUpdate.check(this) { remote ->
            if (remote == null || remote.versionCode <= WallUpdate.installedCode(this)) return@check
            WallUpdate.download(this, remote, onReady = { apk ->
                if (WallUpdate.canInstall(this)) WallUpdate.install(this, apk)
                else WallUpdate.openInstallPermissionSettings(this)
            }, onFailed = { Log.w(WallUpdate.TAG, "更新失败：$it") })
        }
    }
}
