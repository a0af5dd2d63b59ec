/*
 * Fetches an image URL on an AsyncTask thread and stores it in the app cache directory, using a
 * file name built from the URL. An existing cached file is reused without a network call. Once the
 * task finishes, the file is set on the ImageView and the view is made visible.
 */
package com.ixbezo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader {

	public static void loadImage(String picPath,
                                 View imageView,
                                 Context c) {
        // The view must be an ImageView, or the cast throws.
        new DownloadImage(c).execute(new DownloadImageObject(picPath, (ImageView)imageView));
	}

    private static class DownloadImage extends AsyncTask<DownloadImageObject, Void, Uri> {
        private Context myContext;
        private ImageView iv;
        private File cacheDir;

        public DownloadImage(Context context) {
            myContext = context;
        }

        @Override
        protected Uri doInBackground(DownloadImageObject... params) {
            String remoteImageUrl = params[0].url;
            // Kept in a field so onPostExecute can reach the view.
            iv = params[0].iv;
        	cacheDir = myContext.getCacheDir();
        	File fOut = new File(cacheDir, remoteImageUrl.replaceAll("[^a-zA-Z0-9.]", "_"));
            Uri result;
            if (fOut.exists()) {
            	result = Uri.fromFile(fOut);
            } else {
                try {
                    // The file is created before connecting, so the catch deletes any partial
                    // file.
                    FileOutputStream out = new FileOutputStream(fOut);
                    URL url = new URL(remoteImageUrl);
                    URLConnection ucon = url.openConnection();
                    ucon.setConnectTimeout(10000);
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    int o;
                    while ((o = bis.read()) != -1)
                        out.write(o);
                    out.close();
                    result = Uri.fromFile(fOut);
                } catch (IOException e) {
                    fOut.delete();
                    // A null Uri still reaches onPostExecute, and the view is made visible without
                    // an image.
                    result = null;
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(Uri result) {
            iv.setImageURI(result);
            iv.setVisibility(View.VISIBLE);
        }
    }
    private static class DownloadImageObject {
        public String url;
        public ImageView iv;
        DownloadImageObject(String _url, ImageView _iv) {
            url = _url;
            iv = _iv;
        }
    }
}
