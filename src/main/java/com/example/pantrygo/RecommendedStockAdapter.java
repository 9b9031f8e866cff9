/*
 * Shows a list of RecommendedStockItem in a RecyclerView. Each row is inflated from
 * item_recommended_stock and filled with the product name and its ready-made quantity text. The
 * two text views are found once per holder and reused on every bind. Because the adapter reads the
 * caller's list directly, later changes appear only after the caller notifies the adapter.
 */
package com.example.pantrygo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Binds the recommended-stock rows of the seasonal predictions screen: name and extra amount. */
public class RecommendedStockAdapter extends RecyclerView.Adapter<RecommendedStockAdapter.ViewHolder> {

    private final Context context;
    /** Held by reference, not copied. */
    private final List<RecommendedStockItem> items;

    public RecommendedStockAdapter(Context context, List<RecommendedStockItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row's layout params resolve.
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommended_stock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecommendedStockItem item = items.get(position);
        holder.tvProductName.setText(item.getProductName());
        holder.tvStockQuantity.setText(item.getQuantityText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvProductName;
        final TextView tvStockQuantity;

        public ViewHolder(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvStockQuantity = itemView.findViewById(R.id.tvStockQuantity);
        }
    }
}
