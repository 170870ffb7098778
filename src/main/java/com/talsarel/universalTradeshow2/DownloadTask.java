/*
 * Downloads one file per run by POSTing to the url passed as the first argument. The file is the
 * Global.fileArray entry chosen by Global.currentPosition, and the HTTPS response is streamed into
 * Global.filePath under that entry's name. While bytes arrive, progress goes to the web page
 * through Core.javascript, or only to the log when Global.dlBackground is set. onPostExecute then
 * either starts an unzip task for a .zip name or advances currentPosition and calls Core.fileLoop.
 * currentPosition, fileArray and currentFileName are read both during and after the download, so
 * they must not change while it runs.
 */
package com.talsarel.universalTradeshow2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {
  @Override
  protected String doInBackground(String... url) {
    try {
      URL urlO = new URL(url[0]);
      HttpsURLConnection urlConnection = (HttpsURLConnection) urlO.openConnection();
      List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<>();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(15000);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);
      urlConnection.connect();
      //lenghtOfFile is used for calculating download progress
      int lenghtOfFile = Integer.parseInt(Global.fileArray.get(Integer.toString(Global.currentPosition)).get("size"));
      String headerName=null;
      // print the response headers, taking Content-Length as the file size
      for (int i=0; (headerName = urlConnection.getHeaderFieldKey(i))!=null||urlConnection.getHeaderField(i)!=null; i++) {
        if (headerName == null) {
          System.out.println("Server HTTP version, Response code:");
          System.out.println(urlConnection.getHeaderField(i));
          System.out.print("\n");
        } else {
          System.out.println(headerName+"="+urlConnection.getHeaderField(i));
          // The entry's size is only a fallback, because a Content-Length header replaces it; for
          // example, a size of 2048 with a header of 2050 gives 2050.
          if(headerName.equals("Content-Length")) {
            lenghtOfFile = Integer.parseInt(urlConnection.getHeaderField(i));
          }
        }
      }
      InputStream input = new BufferedInputStream(urlConnection.getInputStream());
      File destinationFile = new File(Global.filePath+"/"+ Global.fileArray.get(Integer.toString(Global.currentPosition)).get("name"));
      // Canonical paths resolve .. and symbolic links, so a name such as ../other.pdf is refused
      // before anything is written.
      if (!isInsideFolder(Global.filePath, destinationFile)) {
        input.close();
        throw new IllegalStateException("File outside download folder: " + destinationFile);
      }
      Log.d("filezyo", Global.filePath+"/"+ Global.fileArray.get(Integer.toString(Global.currentPosition)).get("name"));
      File parentDir = destinationFile.getParentFile();
      if (!parentDir.exists() && !parentDir.mkdirs()) {
        throw new IllegalStateException("Couldn't create dir: " + parentDir);
      }
      OutputStream output = null;
      try {
        // Reads in 1 MiB chunks; each pass writes only count bytes, since the last read seldom
        // fills the buffer.
        byte buffer[] = new byte[1048576];
        output = new BufferedOutputStream(new FileOutputStream(destinationFile));
        int total = 0;
        int count;
        while ((count = input.read(buffer)) > 0) {
          output.write(buffer, 0, count);
          total += count;
          if(Global.dlBackground) {
            Log.v("downloadTask",total+" of "+lenghtOfFile);
          } else {
            // Passes progressHandle a string literal holding JSON, such as
            // {"receivedLength":"4096", "totalLength":"8192", ...}, with every value sent as a
            // quoted string.
            Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"" + Integer.toString(total) + "\\\", \\\"totalLength\\\":\\\"" + Integer.toString(lenghtOfFile) + "\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(Global.currentPosition) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.fileArrayLength) + "\\\", \\\"fileName\\\":\\\"" + Global.currentFileName + "\\\"}\")");
          }
          // Stop if the task is cancelled
          if (isCancelled()) {
            // Breaking leaves the partly written file in place; after a cancel, AsyncTask calls
            // onCancelled rather than onPostExecute.
            break;
          }
        }
      } catch (Exception e) {
        Log.e("DownloadTask II",e.getMessage());
        return e.toString();
      } finally {
        Log.i("DownloadTask","worked");
        // Closing runs on every exit from the copy; if it throws, that error string becomes the
        // result instead.
        try {
          if(output!=null) output.close();
          input.close();
        } catch (Exception e) {
          Log.e("DownloadTask II final",e.getMessage());
          return e.toString();
        }
      }
      return "worked";
    } catch (Exception e) {
      Log.e("DownloadTask",e.getMessage());
      return e.toString();
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    Log.d("DL", "progress");
    Log.d("progress", Integer.toString(progress[0]));
    if(Global.dlBackground) {
      // do nothing
    } else {
      // Uses the entry's size string for totalLength, not any Content-Length value found during
      // the download.
      Core.javascript("progressHandle(\"{\\\"receivedLength\\\":\\\"" + Integer.toString(progress[0]) + "\\\", \\\"totalLength\\\":\\\"" + Global.fileArray.get(Integer.toString(Global.currentPosition)).get("size") + "\\\", \\\"fileProgress\\\":\\\"" + Integer.toString(Global.currentPosition) + "\\\", \\\"totalFiles\\\":\\\"" + Integer.toString(Global.fileArrayLength) + "\\\", \\\"fileName\\\":\\\"" + Global.currentFileName + "\\\"}\")");
    }
  }

  @Override
  protected void onPostExecute(String result) {
    // we have to check if the file was a .zip, runs zip unpack AFTER download done
    Log.d("DL","done"+Global.currentPosition+" "+Global.fileArrayLength);
    // The suffix is the text after the last dot and is compared case-sensitively: report.zip
    // matches, report.ZIP does not, and a name without a dot is compared whole.
    int ind = Global.currentFileName.lastIndexOf(".");
    String fileSuffix = Global.currentFileName.substring(ind+1);
    // The download result is not checked, so a failed transfer takes the same branch as a finished
    // one; the zip branch does not advance currentPosition here.
    if(fileSuffix.equals("zip")) {
      Log.e("PDF","WHOLEY SHIT BALLS ITS A ZIP");
      Log.e("PDF",Global.filePath+"/"+Global.fileArray.get(Integer.toString(Global.currentPosition)).get("name"));
      Core.javascript("openZip(\"{}\")");
      unzip unzip = new unzip();
      unzip.execute(Global.filePath+"/"+Global.fileArray.get(Integer.toString(Global.currentPosition)).get("name"));
    } else {
      // Advances only once the current file is done, so Core.fileLoop sees the next index; for
      // example, position 2 becomes 3.
      Global.appActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Global.currentPosition++;
          Core.fileLoop();
        }
      });
    }
  }

  private static boolean isInsideFolder(File base, File target) throws IOException {
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // Adding the separator stops a sibling such as /data/files2 from passing as inside
    // /data/files.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.startsWith(prefix);
  }

  private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
    // Joins pairs as key=value with & between them and URL-encodes both in UTF-8; for example, (a,
    // "x y") and (b, 1) give a=x+y&b=1.
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (AbstractMap.SimpleEntry pair : params)
    {
      if (first)
        first = false;
      else
        result.append("&");
      result.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8"));
      result.append("=");
      result.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
    }
    return result.toString();
  }
}
