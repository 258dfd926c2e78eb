/*
 * Binds an item cursor to a RecyclerView, one item_adapter row per cursor row. The cursor and the
 * toolbar tint are shared adapter state, and replacing either redraws every row. Row and share
 * taps look up the row's current adapter position, move the cursor there and hand the moved cursor
 * to the click or share listener, so listeners read the row's columns straight from the cursor.
 * Binding reads the title, pubdate, summary and description columns.
 */
package net.mivorio.dev459376.app637018;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the rows of an item cursor: title, relative date, summary and a share control.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    public interface ItemClickListener {
        /**
         * Called with the cursor moved to the clicked row.
         */
        void onItemClicked(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        /**
         * Called with the cursor moved to the row to share.
         */
        void onItemShared(Cursor cursor, int position);
    }

    /**
     * Holds the row's four views, looked up once per inflated row.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView summary;
        final ImageView share;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            date = (TextView) view.findViewById(R.id.item_date);
            summary = (TextView) view.findViewById(R.id.item_summary);
            share = (ImageView) view.findViewById(R.id.item_share);
        }
    }

    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private Cursor cursor;
    /**
     * Zero means no tint was set; binding then leaves the share icon's filter untouched.
     */
    private int toolbarColor;

    public ItemAdapter(ItemClickListener clickListener, ItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Tints the share controls with the toolbar's background color.
     */
    public void setToolbarColor(int color) {
        toolbarColor = color;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adapter, parent, false);
        // Listeners are attached once per holder and read the position at tap time, so a recycled
        // row reports the row it shows now.
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // moveToPosition fails for NO_POSITION (-1), as for a row being removed, and for a
                // position past a swapped, shorter cursor, so such taps are dropped.
                if ((cursor != null) && cursor.moveToPosition(position)) {
                    clickListener.onItemClicked(cursor, position);
                }
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if ((cursor != null) && cursor.moveToPosition(position)) {
                    shareListener.onItemShared(cursor, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Expects a non-null cursor; without one getItemCount returns 0, so no row is bound.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        String date = "";
        // An empty pubdate, or one matching none of DateUtils2's formats, leaves the date blank. A
        // row published five minutes before binding shows an abbreviated text such as "5 min.
        // ago".
        String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        if ((pubDate != null) && (!pubDate.equals(""))) {
            Date publishedDate = DateUtils2.parse(pubDate);
            if (publishedDate != null) {
                date = DateUtils2.getRelativeTime(publishedDate, new Date());
            }
        }
        holder.date.setText(date);

        // RSS items carry a description where Atom entries carry a summary
        String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if ((summary == null) || (summary.equals(""))) {
            summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        // HTML is reduced to plain text and trimmed, so "<p>Hi</p>" shows as "Hi".
        holder.summary.setText((summary == null) ? "" : Html.fromHtml(summary).toString().trim());

        // A color of 0 skips this step instead of removing the filter, so a tint once set is never
        // cleared.
        if (toolbarColor != 0) {
            holder.share.setColorFilter(toolbarColor);
        }
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }
}
