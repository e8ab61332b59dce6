package com.mivorio.dev516441.app746245;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track given by a network URL or a local path.
 */
public class StreamInfoLoader extends LoaderTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the URL or file cannot be read as media.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
