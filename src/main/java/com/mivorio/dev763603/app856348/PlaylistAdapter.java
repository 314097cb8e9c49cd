/*
 * Shows a Playlist as RecyclerView rows and turns taps and long presses on those rows into
 * callbacks. The adapter holds one playlist reference that setPlaylist swaps, and every row reads
 * it again on each bind. Each row's listeners look up the row's current adapter position when the
 * event fires, not when the row is created. A long press first lets the ContextMenuCreator add its
 * entries, then appends playback and cache entries. Those entries depend on whether the row is the
 * playlist's current index, on the playlist's playbackState, and on the cache record stored under
 * the track's URL.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and whether it is the current, playing or
 * paused track. A tap goes to the ItemClickListener; a long press opens the row's context menu,
 * with the ContextMenuCreator's entries and the audio cache entries (groups 11 to 19) that the
 * track's cache record allows. Each menu item's id is the row and its group the action.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Gets the position the tapped row holds at the moment of the tap.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Runs before addCacheEntries on the same menu, so its entries come ahead of the playback and
     * cache entries.
     */
    interface ContextMenuCreator {
        void createContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every row, because no per-row changes are worked out.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Finds both TextViews once per row view, so binding a reused row needs no view lookup.
     */
    private static final class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        Row(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only to supply layout parameters.
        final Row row = new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because one holder is reused for many
                // positions as the list scrolls.
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = row.getAdapterPosition();
                menuCreator.createContextMenu(menu, position);
                addCacheEntries(menu, position);
            }
        });
        return row;
    }

    /**
     * Each entry's group is its action and its item id the row, so the menu's selection handler
     * can recover both. A current row that is Paused, with a cache record whose progress is 0,
     * gets Resume (15), Stop (17) and Reset position (18). A non-current row whose record has
     * progress 30 gets Play (14) and Reset position (18).
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row takes the playlist's playback state; every other row is handled as
        // Stopped.
        AudioService.PlaybackState playback = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (playback == AudioService.PlaybackState.Playing || playback == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (playback == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playback != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // With no cache map the record is null, so only the playback state can offer a position
        // reset.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem record = cache != null ? cache.getItem(item.url) : null;
        if (playback != AudioService.PlaybackState.Stopped || (record != null && record.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        // Live or non-cacheable tracks stop here, after their playback entries, with no download
        // entries.
        if (!item.isCacheable() || item.type.isLive()) {
            return;
        }
        // A track with no cache record counts as NONE and so falls through to the download
        // entries.
        CacheItem.CacheState state = record != null ? record.state : CacheItem.CacheState.NONE;
        // A pending or running download offers only Cancel, and a saved file offers only Delete,
        // so a row never shows both.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (record != null && record.saved) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
            // Download-and-play comes before plain download, since both use order 0 and keep the
            // order in which they are added.
            menu.add(11, position, 0, R.string.audio_context_menu_download_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a Row.
        Row row = (Row) holder;
        AudioItem item = getItem(position);
        // The current row gets a bold title and a state text; other rows get row_state_none.
        boolean current = playlist.isCurrentIndex(position);
        row.title.setText(item.title);
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        int state = R.string.row_state_none;
        if (current) {
            // Preparing shows as playing. Any state other than Playing, Preparing or Paused, such
            // as Stopped, shows the plain "current" text.
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    state = R.string.row_state_playing;
                    break;
                case Paused:
                    state = R.string.row_state_paused;
                    break;
                default:
                    state = R.string.row_state_current;
            }
        }
        row.state.setText(state);
    }
}
