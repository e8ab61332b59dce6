package com.mivorio.dev516441.app746245;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset. The descriptor comes from
 * AssetManager.openFd, which fails for compressed assets before this task runs; it is closed here.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the data cannot be read as media.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is no longer used.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
