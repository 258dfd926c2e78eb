/*
 * Binds each playlist item to a row view and reports taps and context-menu requests to the two
 * listeners, when they are set, as adapter positions. Each bind reads the item's title and a
 * locale-formatted date when DateUtils2 can parse one, and asks the CacheStore for a status label.
 * The playlist and cache store can be replaced at any time, and either replacement rebinds every
 * row.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title, date and the item's cache status. The current track's row is
 * activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position; the activity's onContextItemSelected reads
     * the position back from each menu item's id.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, which leaves every status text blank.
     */
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist may differ in length, order and
        // current index.
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        // Any row's status may change, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        holder.titleView.setText(item.title);

        String dateText = item.dateText != null ? item.dateText : "";
        // Unparseable text is shown as it came; a parsed date is reformatted as an abbreviated
        // date with no time.
        Date date = DateUtils2.parse(dateText);
        if (date != null)
            dateText = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        holder.dateView.setText(dateText);
        // A missing or empty date hides the view rather than leaving a blank line.
        holder.dateView.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);

        CacheItem.CacheStatus status = cacheStore != null ? cacheStore.getStatus(item.uri) : null;
        holder.statusView.setText(status != null ? status.getLabel(context) : "");

        // Rows are recycled, so activation is set on every bind, including false, or a reused row
        // would keep an old highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title_text);
            dateView = (TextView) view.findViewById(R.id.date_text);
            statusView = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows moves made since the row was
            // bound.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
