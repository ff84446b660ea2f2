/*
 * Downloads one URL into a file on external storage. The constructor only creates the connection
 * object. down2sd opens its input stream, copies it in 1 KB pieces and always disconnects at the
 * end, so each instance serves one download. In history mode, progress is reported against the
 * content length; in real-time mode, the copy stops once stopRecord is set.
 */
package com.obroro.doorbell.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {
    private HttpURLConnection urlcon;

    private String urlstr;

    private String sdcard;
    /**
     * Values for type. Any other type leaves an empty file and still returns 1.
     */
    private int HISTORY = 0;
    private int REALTIME = 1;
    private int type;
    /**
     * Checked after every read in real-time mode. The chunk just read is dropped, and bytes
     * already written stay in the file.
     */
    public boolean stopRecord = false;

    public DownloadUtils(String url, int type) {
        this.urlstr = url;
        this.sdcard = Environment.getExternalStorageDirectory() + "/";
        urlcon = getConnection();
        this.type = type;
    }

    private HttpURLConnection getConnection() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.urlstr);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return conn;
    }

    public long getLength() {

        // getContentLength connects if needed and gives -1 when the length is unknown or too large
        // for an int.
        return this.urlcon.getContentLength();

    }

    /**
     * Returns the Doorbell folder under the public Movies directory, creating it when absent. The
     * path is returned even if mkdirs fails, since mkdirs reports failure by returning false.
     */
    public String getPublicDiskFileDir(Context context) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + "/Doorbell";
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns 1 on success and 0 on any exception, such as a failed connection or file creation. A
     * partly written file is left in place.
     */
    public int down2sd(String path, String filename,ProgressListener progressListener) {

        StringBuilder filePath = new StringBuilder(path);
        File file = new File(filePath.toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        filePath.append( File.separator + filename);
        File savefilename = new File(filePath.toString());
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        BufferedInputStream buffer = null;
        try {
            inputStream = urlcon.getInputStream();
            buffer = new BufferedInputStream(inputStream);
            savefilename.createNewFile();
            outputStream = new FileOutputStream(savefilename);
            byte[] buf = new byte[1024];
            int numread = 0;
            if(type == HISTORY){
                long hasDown = 0;
                long totalLength = this.getLength();
                while ((numread = buffer.read(buf)) != -1) {
                    outputStream.write(buf, 0, numread);
                    // Running total. For example, a 3000-byte body read as 1024, 1024 and 952
                    // bytes reports 1024, 2048 and 3000 against a total of 3000.
                    hasDown += numread;
                    if(progressListener != null){
                        progressListener.setProgress(hasDown, totalLength);
                    }
                }
            } else if(type == REALTIME){
                while ((numread = buffer.read(buf)) != -1) {
                    if (stopRecord){
                        break;
                    }
                    outputStream.write(buf, 0, numread);
                }
            }
        } catch (Exception e) {
            Log.e("download", e.toString());
            return 0;
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlcon != null) {
                urlcon.disconnect();
            }
        }
        return 1;
    }

    public interface ProgressListener{
        void setProgress(long loadData, long length);
    }

}
