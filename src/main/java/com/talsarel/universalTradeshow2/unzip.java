/*
 * Unpacks a zip archive into its own folder in the background and reports per-entry progress
 * through Core.javascript. doInBackground extracts the entries, skipping any whose path resolves
 * outside that folder, and returns null on success or the exception text on failure. onPostExecute
 * deletes the archive only after success. It then advances Global.currentPosition and calls
 * Core.fileLoop on the UI thread to continue the file sequence.
 */
package com.talsarel.universalTradeshow2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class unzip extends AsyncTask<String, Integer, String> {
    String path = "";
    String zipname = "";
    int fileCount = 0;



    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... arg0) {
        InputStream is;
        ZipInputStream zis = null;

        // The argument is split at its last slash, so "/data/files/pack.zip" gives path
        // "/data/files/" and zipname "pack.zip". Without a slash, path is empty and zipname is the
        // whole string.
        path = (arg0[0]).substring(0, (arg0[0]).lastIndexOf("/") + 1);
        zipname = (arg0[0]).substring((arg0[0]).lastIndexOf("/") + 1, (arg0[0]).length());


        Log.i("unzip", "Path = " + path);
        Log.i("unzip", "zipname = " + zipname);


        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            long size = 0;

            // ZipFile is opened only to count the entries for the progress total, and is closed
            // before streaming starts.
            ZipFile zipFile = new ZipFile(path + zipname);
            size = zipFile.size();
            zipFile.close();

            while ((ze = zis.getNextEntry()) != null) {

                fileCount += 1;
                filename = ze.getName();


                // Progress is scaled by 1000, so the third of ten entries reports 3000 of 10000;
                // skipped entries are counted too. Backslashes and quotes in the name are escaped
                // for two levels of quoting: a JSON string inside a quoted JavaScript argument.
                Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"" + Integer.toString(fileCount * 1000) + "\\\", \\\"totalLength\\\":\\\"" + Long.toString(1000 * size) + "\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(Global.currentPosition) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.fileArrayLength) + "\\\", \\\"fileName\\\":\\\"" + filename.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"") + "\\\"}\")");


                // Names such as "../x" or absolute paths resolve outside path and are skipped.
                if (!isInsideFolder(path, filename)) {
                    Log.w("unzip", "Skipping entry outside target folder: " + filename);
                    zis.closeEntry();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // An archive may leave out its folders' own entries.
                new File(path + filename).getParentFile().mkdirs();
                // Missing parent folders are created first, and an existing file with the same
                // name is overwritten.
                try (FileOutputStream fout = new FileOutputStream(path + filename)) {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }

                zis.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        } finally {
            try {
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator on
     * the prefix stops "/a/bc" from passing as inside "/a/b", and an empty base means the current
     * directory. If getCanonicalPath throws, the outer catch aborts the whole extraction.
     */
    private static boolean isInsideFolder(String base, String name) throws IOException {
        String baseDir = new File(base.isEmpty() ? "." : base).getCanonicalPath();
        String target = new File(base + name).getCanonicalPath();
        String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
        return target.equals(baseDir) || target.startsWith(prefix);
    }

    /**
     * path and zipname were set in doInBackground, which AsyncTask finishes before this runs on
     * the UI thread.
     */
    @Override
    protected void onPostExecute(String s) {

        // An archive that failed to unpack is kept.
        if (s == null) {
            File zipFile = new File(path + zipname);
            zipFile.delete();
        }

        Core.javascript("openProgress(\"{}\")");

        Global.appActivity.runOnUiThread(new Runnable() {


            public void run() {
                Global.currentPosition++;
                Core.fileLoop();
            }
        });
    }
}
