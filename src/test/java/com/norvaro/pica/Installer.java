package com.norvaro.pica;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** The device's package installer: installs the package file an ACTION_VIEW intent hands it. */
public class Installer {

    /** Installs the APK of the intent as the package manager would; returns its package name. */
    public static String install(Intent view) {
        String path = view.getData().getPath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = path;
        shadowOf(pm).installPackage(info);
        return info.packageName;
    }
}
