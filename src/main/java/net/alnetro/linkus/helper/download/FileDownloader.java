/*
 * Downloads a URL with OkHttp into a folder under external storage, naming the file after the last
 * path segment of the URL. It reports percentage progress, completion or error to a listener. The
 * request is queued asynchronously, so listener calls arrive on an OkHttp background thread, not
 * the caller's. getDownloadFile rebuilds the same target path from the same folder and URL without
 * touching the network, which lets callers locate a finished download.
 */
package net.alnetro.linkus.helper.download;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private final OkHttpClient httpClient;

    /**
     * Created on the first getInstance call without locking; one OkHttpClient is shared by all
     * downloads.
     */
    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        if(instance == null)
            instance = new FileDownloader();
        return instance;
    }

    /**
     * 构造函数
     */
    private FileDownloader() {
        this.httpClient = new OkHttpClient();
    }


    /**
     * The progress value is the percentage of bytes written against the response's declared
     * length, sent after every chunk.
     */
    public interface DownloadListener {
        public void onProgress(int progress);
        public void onComplete();
        public void onError();
    }

    /**
     * 下载文件
     * @param url 文件地址
     * @param desturl 存储目录
     */
    public void download(final String url, final String desturl, final DownloadListener listener) {

        Request request = new Request.Builder().url(url).build();

        // Returns immediately; the callback runs later on an OkHttp worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures, such as no connection or a timeout, end here.
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx response reports onError without creating a file; the finally
                    // block still closes the stream opened above.
                    if (!response.isSuccessful()) {
                        listener.onError();
                        return;
                    }
                    // 储存下载文件的目录
                    String savePath = getDownloadPath(desturl);
                    long total = response.body().contentLength();
                    File file = new File(savePath, getFileNameFromUrl(url));
                    // An existing file with that name is replaced, so repeated downloads of one
                    // URL overwrite each other.
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                    // 输出流
                    Log.d("OkHttp Download ", "file:" + file);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Float division keeps the fraction; e.g. with a total of 8192, the first
                        // 2048-byte chunk gives 0.25*100 = 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    listener.onComplete();
                } catch (Exception e) {
                    // Any exception while writing, such as a missing directory or full storage,
                    // reports onError instead of onComplete.
                    listener.onError();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 在SD卡上创建文件
     *
     * @throws IOException
     */
    private String getDownloadPath(String version) throws IOException {
        // Builds the subfolder under the external storage root and tries to create it with its
        // parents. mkdirs returns false when the folder already exists, and createNewFile then
        // leaves that existing path unchanged.
        File file = new File(Environment.getExternalStorageDirectory(), version);
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    private String getFileNameFromUrl(String url) {
        // Everything after the last '/'; e.g. "a/b/v2.apk" gives "v2.apk". A string with no '/' is
        // returned whole, since lastIndexOf gives -1.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * fileUrl is the folder under external storage and assetPath the download URL, matching
     * desturl and url in download. A missing folder is only logged, and the File is still
     * returned.
     */
    public File getDownloadFile(String fileUrl, String assetPath){
    File dir = new File(Environment.getExternalStorageDirectory(),fileUrl);
    if (!dir.exists()) {
       Log.d("OKHttp Download", " File is not exists");
    }
    return new File(dir, getFileNameFromUrl(assetPath));
    }
}
