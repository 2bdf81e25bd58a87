package com.fentavel.customized;

// The terminal's system app behind com.fentavel.customized.SilenceService: silent install and
// uninstall. queryInstallStatus answers 1 while an operation runs.
interface Silence {
    int runInstall(String path);
    int runUninstall(String packageName);
    int queryInstallStatus();
}
