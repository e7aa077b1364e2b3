package kpn.soft.dev.kpntunnel.b;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Runs command lists in a shell (sh) or a root shell (su): the commands go to the shell's stdin;
 * its exit status and output, errors included, are kept.
 */
public class RootShell {

    /**
     * Shared by all instances. It stays null until requestRoot first asks.
     */
    private static Boolean rootGranted;
    private List<String> commands;
    private Process process;
    private boolean success;
    /**
     * Holds the combined output of the last finished shell, or the exception text if starting or
     * reading failed.
     */
    private String error = "";

    public boolean run(List<String> commands) {
        return finish(start("sh", commands));
    }

    public boolean runAsRoot(List<String> commands) {
        return finish(start("su", commands));
    }

    /** Asks su for root; with {@code cached}, a grant already seen is taken again without asking. */
    public boolean requestRoot(boolean cached) {
        if (!cached || rootGranted == null) {
            // "id" only checks that su starts and exits with status 0.
            rootGranted = runAsRoot(Collections.singletonList("id"));
        }
        return rootGranted;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /** Starts the root shell on the commands set, without waiting for it. */
    public void execute() {
        process = start("su", commands);
        // Cleared so that succeeded() waits on this process instead of starting another.
        commands = null;
    }

    /** Runs the commands set, if not started yet, and tells whether they all went well. */
    public boolean succeeded() {
        if (commands != null) {
            execute();
        }
        return finish(process);
    }

    public void runCommands(List<String> commands) {
        setCommands(commands);
        execute();
    }

    public void runCommand(String command) {
        runCommands(Collections.singletonList(command));
    }

    public void abort() {
        if (process != null) {
            process.destroy();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    private Process start(String shell, List<String> commands) {
        try {
            // stderr is merged into stdout, so one read drains both and the shell can't block on a
            // full error pipe.
            Process p = new ProcessBuilder(shell).redirectErrorStream(true).start();
            OutputStream in = p.getOutputStream();
            for (String command : commands) {
                in.write((command + "\n").getBytes());
            }
            // The trailing exit and the closed stdin end the shell after the last command, so
            // finish can wait for it.
            in.write("exit\n".getBytes());
            in.close();
            return p;
        } catch (Exception e) {
            // Null makes finish report false without waiting.
            error = e.toString();
            return null;
        }
    }

    private boolean finish(Process p) {
        // Reset first, so a null process or an exception reports false.
        success = false;
        if (p != null) {
            try {
                ByteArrayOutputStream err = new ByteArrayOutputStream();
                InputStream es = p.getInputStream();
                byte[] buf = new byte[1024];
                // Output is read to its end before waitFor, so a shell with much output doesn't
                // stall on a full pipe.
                for (int n; (n = es.read(buf)) != -1; ) {
                    err.write(buf, 0, n);
                }
                error = err.toString();
                success = p.waitFor() == 0;
            } catch (Exception e) {
                error = e.toString();
            }
        }
        return success;
    }
}
