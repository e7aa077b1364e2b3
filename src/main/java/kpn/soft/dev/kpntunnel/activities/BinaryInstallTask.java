package kpn.soft.dev.kpntunnel.activities;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.b.AppUtils;
import kpn.soft.dev.kpntunnel.b.Constants;
import kpn.soft.dev.kpntunnel.b.RootShell;

class BinaryInstallTask implements Runnable {

    final MainActivity activity;

    BinaryInstallTask(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            for (File child : files) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    /**
     * Copies bytes from {@code in} to {@code out}.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
    }

    private boolean isInstalled() {
        if (new File("/data/data/initux.soft.dev.powervpn/files").exists()) {
            for (String exec : Constants.binaries) {
                if (!new File("/data/data/initux.soft.dev.powervpn/files/" + exec).exists()) {
                    return false;
                }
            }

            for (String exec : Constants.scripts) {
                if (!new File("/data/data/initux.soft.dev.powervpn/files/" + exec).exists()) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    private boolean copyAssets(String[] fileNames, String srcPath) {
        boolean success = false;
        AssetManager assetManager = App.getContext().getAssets();

        try {
            for (String fileName : fileNames) {
                InputStream in = assetManager.open(srcPath + fileName);
                OutputStream out = new FileOutputStream("/data/data/initux.soft.dev.powervpn/files/" + fileName);
                this.copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            }
            success = true;
        } catch (Exception e) {
            App.showMessage(null, "Initialize binaries failed, " + e);
        }
        return success;
    }

    @SuppressLint("SdCardPath")
    @Override
    public void run() {
        if (!isInstalled()) {
            RootShell rootShell = new RootShell();
            List<String> commands = new ArrayList<>();
            File files_path = new File("/data/data/initux.soft.dev.powervpn/files");

            if (files_path.exists())
                deleteRecursively(files_path);
            files_path.mkdir();

            if ((AppUtils.usePie ? copyAssets(Constants.binaries, "bin/pie/") : copyAssets(Constants.binaries, "bin/")) &&
                    copyAssets(Constants.scripts, "shell/")) {
                commands.add("chmod 771 /data/data/initux.soft.dev.powervpn/files");
                for (String cmd : Constants.scripts) commands.add("chmod 700 /data/data/initux.soft.dev.powervpn/files/" + cmd);
                for (String cmd : Constants.binaries) commands.add("chmod 700 /data/data/initux.soft.dev.powervpn/files/" + cmd);
                rootShell.run(commands);

                if (rootShell.isSuccess()) {
                    App.showMessage(null, "All binary prepared");
                } else {
                    App.showMessage(null, rootShell.getError());
                }
            }
        }
    }
}
