/*
 * Finds the current process name once and caches it in a static field. From Android P it asks
 * Application; on earlier versions it reads the first line of /proc/<pid>/cmdline and trims it. A
 * read failure leaves the cache null, so the next call tries again.
 */
package app.util;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import common.KeyValidator;

public abstract class ProcessInfo {
    private static String processName;
    private static int pid;

    public static String getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                // A pid of 0 means it has not been fetched yet; once fetched, the value is kept
                // for later calls.
                int currentPid = ProcessInfo.pid;
                if (currentPid == 0) {
                    currentPid = android.os.Process.myPid();
                    ProcessInfo.pid = currentPid;
                }

                String name = null;
                if (currentPid > 0) {
                    BufferedReader reader = null;
                    try {
                        String path = "/proc/" + currentPid + "/cmdline";
                        // Disk reads are allowed only while the file is opened, and the earlier
                        // policy is restored even if opening throws.
                        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
                        try {
                            reader = new BufferedReader(new FileReader(path));
                        } finally {
                            StrictMode.setThreadPolicy(policy);
                        }

                        String line = reader.readLine();
                        KeyValidator.checkNotNull(line);
                        name = line.trim();
                    } catch (IOException e) {
                        // the name stays unknown
                    } finally {
                        IoUtils.closeQuietly(reader);
                    }
                }

                processName = name;
            }
        }

        return processName;
    }
}
