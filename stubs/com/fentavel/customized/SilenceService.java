/*
 * Stand-in for the terminal's system app behind com.fentavel.customized.SilenceService, which
 * installs and uninstalls apps silently. A test registers it for binding
 * (ShadowApplication.setComponentNameAndServiceForBindService); it answers from the APK files and
 * packages it was given.
 */
package com.fentavel.customized;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SilenceService extends Silence.Stub {

    public static final int FAILED = -2;

    /** The APK files installed and the packages held, in order. */
    public final List<String> installed = new ArrayList<>();
    public final List<String> packages = new ArrayList<>();
    private int status = 0;

    public SilenceService(String... packages) {
        this.packages.addAll(Arrays.asList(packages));
    }

    @Override
    public int runInstall(String path) {
        boolean apk = path != null && path.endsWith(".apk") && new File(path).isFile();
        if (apk) {
            installed.add(path);
        }
        status = apk ? 0 : FAILED;
        return status;
    }

    @Override
    public int runUninstall(String packageName) {
        status = packages.remove(packageName) ? 0 : FAILED;
        return status;
    }

    @Override
    public int queryInstallStatus() {
        return status;
    }
}
