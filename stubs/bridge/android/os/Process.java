/* Stand-in for Android's Process on a plain JVM: this process's real uid and pid. */
package android.os;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Process {
    public static int myUid() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
                if (line.startsWith("Uid:")) return Integer.parseInt(line.split("\\s+")[1]);
        } catch (Exception ignored) { }
        return -1;
    }

    public static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
