/*
 * Checks the files listed in Global.valArray against their expected sizes in the background and
 * builds Global.fileArray, the list of entries to fetch again. Each valArray entry names its parts
 * by index: cN for the file, sN for the size, and contentNum as the last part index. The first
 * part whose size differs queues the whole entry. traverse then walks the storage folder and
 * deletes unlisted files older than 30 days. Finally Core.fileLoop is scheduled on the UI thread,
 * and progress goes to Core.javascript only when Global.dlBackground is false.
 */
package com.talsarel.universalTradeshow2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class validationLoop extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... arg0) {
        Log.d("Validation Loop", "Validating loop " + Global.valArrayLength);

        int iG = 0;

        // Starting fileArrayLength at -1 makes the first queued entry's key "0"; entries are keyed
        // by index strings, as in valArray.
        Global.fileArray = new HashMap();
        Global.currentPosition = 0;
        Global.fileArrayLength = -1;

        ArrayList<String> validArr = new ArrayList();
            // The bound is inclusive, so Global.valArrayLength is the last index rather than a
            // count.
            for (iG = 0; iG <= Global.valArrayLength; iG++) {


                    StringTokenizer ST;
                    // Keeps the last slash-separated token of source as the display name, so
                    // "docs/a/report.pdf" gives "report.pdf".
                    ST = new StringTokenizer(Global.valArray.get(Integer.toString(iG)).get("source"), "/");
                    while (ST.hasMoreTokens()) {
                        Global.currentFileName = ST.nextToken();
                    }

                if(!Global.dlBackground) {
                    Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"0\\\", \\\"totalLength\\\":\\\"1\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(iG) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.valArrayLength) + "\\\", \\\"fileName\\\":\\\"" + Global.currentFileName + "\\\"}\")");
                }
                // check each content part; the first one with a wrong size queues the whole entry for download
                for (int iH = 0; iH <= Integer.parseInt(Global.valArray.get(Integer.toString(iG)).get("contentNum")); iH++) {
                    // A missing key or a non-numeric size throws inside this try. The exception is
                    // logged and the loop moves on to the next part.
                    try {
                        File fG = new File(Global.filePath + "/" + Global.valArray.get(Integer.toString(iG)).get("c" + Integer.toString(iH)));
                        // Each checked part is recorded as valid before its size is compared, so
                        // the cleanup keeps a wrong-sized part. Parts after the break are never
                        // recorded.
                        validArr.add(Global.filePath + "/" + Global.valArray.get(Integer.toString(iG)).get("c" + Integer.toString(iH)));
                        long size = fG.length();
                        // A missing file has length 0, so it fails the check unless its expected
                        // size is 0.
                        long expectedSize = Integer.parseInt(Global.valArray.get(Integer.toString(iG)).get("s" + Integer.toString(iH)));


                        if (size == expectedSize) {

                            Log.d("checks out", fG.getAbsolutePath());
                            if(!Global.dlBackground) {
                                Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"" + Integer.toString(iH) + "\\\", \\\"totalLength\\\":\\\"" + Global.valArray.get(Integer.toString(iG)).get("contentNum") + "\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(iG) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.valArrayLength) + "\\\", \\\"fileName\\\":\\\"" + Global.currentFileName + "\\\"}\")");
                            }

                        } else {
                            Log.d("file length problem", fG.length() + " " + Global.valArray.get(Integer.toString(iG)).get("s" + Integer.toString(iH)) + " " + fG.getAbsolutePath());
                            Log.d("file length problem", Global.valArray.get(Integer.toString(iG)).get("remote"));
                            Log.d("file length problem", Global.valArray.get(Integer.toString(iG)).get("source"));
                            Global.fileArrayLength++;
                            Global.fileArray.put(Integer.toString(Global.fileArrayLength), new HashMap());
                            Global.fileArray.get(Integer.toString(Global.fileArrayLength)).put("remote", Global.valArray.get(Integer.toString(iG)).get("remote"));
                            // The size is estimated as part 0's size times the part count, so an
                            // s0 of 1000 with contentNum 2 gives 3000.
                            int downloadSize = Integer.parseInt(Global.valArray.get(Integer.toString(iG)).get("s0")) * (Integer.parseInt(Global.valArray.get(Integer.toString(iG)).get("contentNum")) + 1);
                            Global.fileArray.get(Integer.toString(Global.fileArrayLength)).put("size", Integer.toString(downloadSize));
                            Global.fileArray.get(Integer.toString(Global.fileArrayLength)).put("time", Integer.toString(Global.time));
                            Global.fileArray.get(Integer.toString(Global.fileArrayLength)).put("name", Global.valArray.get(Integer.toString(iG)).get("source"));
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("Validation Loop", String.valueOf(e));
                    }
                }
            }

            // When the loop ends, iG is valArrayLength plus 1, or 0 when there are no entries, so
            // this condition holds and the cleanup runs.
            if(iG >= Global.valArrayLength) {
                Global.traverseInc = 0;
                traverse(Global.filePath, validArr);
            }
        if (!Global.dlBackground) {
            Log.d("Validation Loop", "called this oP");
            Core.javascript("openProgress(\"{''}\")");
        }
        Log.d("Validation Loop", "Call FileLoop");
        // fileLoop is scheduled only after validation and cleanup, so both are complete when it
        // runs.
        Global.appActivity.runOnUiThread(new Runnable() {
            public void run() {

                Core.fileLoop();
            }
        });
        return "";
    }


    /**
     * Recurses into subfolders and never deletes a folder. A file counts as listed only if its
     * getPath equals, exactly, a string built from Global.filePath in doInBackground.
     */
    public void traverse(File dir, ArrayList<String> validArr) {
        Log.d("Validation Loop", "traverse go " + dir.getPath());
        if (dir.exists()) {

            // files not in the valid list and older than 30 days get deleted
            long cutOff = System.currentTimeMillis() - 2592000000l;

            Log.d("why so hard", cutOff + "");

            File[] listFile = dir.listFiles();
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    traverse(listFile[i], validArr);
                } else {
                    Log.d("Validation Loop",listFile[i].getPath());
                    if(validArr.contains(listFile[i].getPath())) {
                        if(!Global.dlBackground) {
                            Global.traverseInc++;
                            // traverseInc counts the listed files found, against validArr.size()
                            // as the total; it is reset to 0 before the top-level call.
                            Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"0\\\", \\\"totalLength\\\":\\\"1000\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(Global.traverseInc) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(validArr.size()) + "\\\", \\\"fileName\\\":\\\"Cleaning Up\\\"}\")");
                        }
                    }
                    else {
                        Log.d("Validation Loop", "File des not exist in VAL: " + listFile[i].getPath());
                        // lastModified is in milliseconds like the cutoff, and 2592000000 is 30
                        // times 86400000, the milliseconds in a day.
                        if(listFile[i].lastModified() < cutOff) {
                            listFile[i].delete();
                            Log.d("Validation Loop", "deleting file as is is too old");

                        }

                    }
                }
            }
        }
        else Log.d("Validation Loop", "dir DNE");
    }

}
