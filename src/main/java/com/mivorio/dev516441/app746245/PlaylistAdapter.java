package com.mivorio.dev516441.app746245;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track, and marks the current track. A tap on a row
 * and a long press (context menu) are passed on with the row's playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            indicator = itemView.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * @param playlist The playlist to show, or null for an empty list
     * @param rowLayoutRes The row layout, with the views row_title, row_description and
     *                     row_indicator
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The track at this position, or null if there is none
     */
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        // Also makes the row long-clickable
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextListener != null) {
                    contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        holder.title.setText(item.title.length() > 0 ? item.title : item.url);

        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds a track's playback and cache entries to its context menu: groups 11 to 19, which the
     * screens' onContextItemSelected handles, each under the condition its handler checks. The
     * menu item id is the playlist index. current: the track is the one the service holds;
     * cacheItem: the track's cache record, or null without a bound cache service.
     */
    public static void addTrackEntries(ContextMenu menu, int index, AudioItem item, boolean current, boolean playing, CacheItem cacheItem) {
        if (current) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
            if (playing) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_reset);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (item.isDownloadable() && !item.source.isLiveStream()) {
            CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                if (cacheItem != null) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (cacheItem != null && cacheItem.saved) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
