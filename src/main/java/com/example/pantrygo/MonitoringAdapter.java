package com.example.pantrygo;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds {@link MonitoringItem} rows. Compact rows (the dashboard alert popup) leave out the icon
 * and use smaller padding; the row whose key equals the highlight key is drawn highlighted.
 */
public class MonitoringAdapter extends RecyclerView.Adapter<MonitoringAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(MonitoringItem item);
    }

    private final List<MonitoringItem> items;
    private final boolean compact;
    private final OnItemClickListener listener;
    private final String highlightKey;

    /**
     * @param highlightKey {@link MonitoringItem#key} of the row to highlight, or null for none
     */
    public MonitoringAdapter(List<MonitoringItem> items, boolean compact,
                             OnItemClickListener listener, String highlightKey) {
        this.items = items;
        this.compact = compact;
        this.listener = listener;
        this.highlightKey = highlightKey;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_monitoring_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MonitoringItem item = items.get(position);
        int color = Color.parseColor(item.colorHex);

        holder.tvRowName.setText(item.name);
        holder.tvRowSubtitle.setText(item.subtitle);
        holder.tvRowBadge.setText(item.badgeText);
        holder.tvRowBadge.setTextColor(color);
        // A light pill of the signal colour behind the badge text.
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(100f);
        pill.setColor(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)));
        holder.tvRowBadge.setBackground(pill);

        holder.ivRowIcon.setVisibility(compact ? View.GONE : View.VISIBLE);
        holder.ivRowIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        float density = holder.itemView.getResources().getDisplayMetrics().density;
        int pad = Math.round((compact ? 8 : 14) * density);
        // Set in both cases because recycled views otherwise keep the previous row's background.
        boolean highlighted = highlightKey != null && highlightKey.equals(item.key);
        holder.itemView.setBackgroundResource(highlighted ? R.drawable.bg_card_highlight : R.drawable.bg_white_card);
        // setBackgroundResource resets the padding to the drawable's, so it is set afterwards.
        holder.itemView.setPadding(pad, pad, pad, pad);

        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Adapter position of the first row with this key, or -1 when there is none (or key is null). */
    public int positionOf(String key) {
        if (key == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).key)) return i;
        }
        return -1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivRowIcon;
        TextView tvRowName;
        TextView tvRowSubtitle;
        TextView tvRowBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            ivRowIcon = itemView.findViewById(R.id.ivRowIcon);
            tvRowName = itemView.findViewById(R.id.tvRowName);
            tvRowSubtitle = itemView.findViewById(R.id.tvRowSubtitle);
            tvRowBadge = itemView.findViewById(R.id.tvRowBadge);
        }
    }
}
