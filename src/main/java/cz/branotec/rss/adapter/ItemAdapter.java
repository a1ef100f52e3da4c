/*
 * Binds feed items to two-line list rows: the first line shows the formatted date and the second
 * the title, both in bold while the item is unread. Rows are recycled through a Holder kept in
 * each row's tag. Because of that, getView resets every text and typeface it sets, so a reused row
 * never keeps values from another item.
 */
package cz.branotec.rss.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.branotec.rss.model.Item;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ItemAdapter extends ArrayAdapter<Item> {

    private final Context mContext;
    private final List<Item> mItems;
    private final SimpleDateFormat sdf;

    public ItemAdapter(final Context context, final List<Item> items) {
        super(context, android.R.layout.simple_list_item_2, items);
        this.mContext = context;
        this.mItems = items;
        // Dates read as day.month.year followed by 24-hour hours:minutes, formatted with the
        // default locale.
        this.sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        final View row;
        final Holder holder;

        // A new row is inflated only when there is no view to recycle; the holder caches both text
        // views so later calls skip findViewById.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            holder = new Holder();
            holder.tvDate = row.findViewById(android.R.id.text1);
            holder.tvTitle = row.findViewById(android.R.id.text2);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (Holder) row.getTag();
        }

        final Item item = mItems.get(position);

        if (item.date != null) {
            holder.tvDate.setText(sdf.format(item.date));
        } else {
            // recycled rows must not keep the date of another item
            holder.tvDate.setText(null);
        }
        holder.tvTitle.setText(item.title);

        // Both branches set the typeface because a recycled row may still be bold from an earlier
        // unread item.
        if (item.unread) {
            holder.tvDate.setTypeface(null, Typeface.BOLD);
            holder.tvTitle.setTypeface(null, Typeface.BOLD);
        } else {
            holder.tvDate.setTypeface(null, Typeface.NORMAL);
            holder.tvTitle.setTypeface(null, Typeface.NORMAL);
        }

        return row;
    }

    /**
     * Caches a row's date and title views and is stored as that row's tag.
     */
    private static class Holder {
        TextView tvDate;
        TextView tvTitle;
    }
}
