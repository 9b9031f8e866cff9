/*
 * Binds inventory products into cards showing name, price, expiry, batch number and quantity, and
 * draws the card whose barcode matches a stored highlight with a distinct background. Taps go to
 * an optional row listener and to a batch badge that opens a batch list when a product has more
 * than one batch. An optional move-to-display button uses a listener that can be set later. The
 * adapter keeps the list reference it is given, and setProducts clears and refills that same list
 * in place, so the caller's list changes too and must be mutable.
 */
package com.example.pantrygo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class InventoryProductAdapter extends RecyclerView.Adapter<InventoryProductAdapter.ViewHolder> {

    /**
     * getItemCount treats a null list as empty; highlightPosition and setProducts read it
     * directly, so they need a non-null list.
     */
    private final List<InventoryProduct> productList;
    private final Context context;
    private final OnProductClickListener listener;
    /**
     * Not final, because setMoveListener can replace it; when it is null, each bind hides the move
     * button.
     */
    private OnMoveToDisplayClickListener moveListener;
    private String highlightBarcode;

    public interface OnProductClickListener {
        void onProductClick(InventoryProduct product);
    }

    public interface OnMoveToDisplayClickListener {
        void onMoveToDisplayClick(InventoryProduct product);
    }

    public InventoryProductAdapter(Context context, List<InventoryProduct> productList) {
        this(context, productList, null, null);
    }

    public InventoryProductAdapter(Context context, List<InventoryProduct> productList, OnProductClickListener listener) {
        this(context, productList, listener, null);
    }

    public InventoryProductAdapter(Context context, List<InventoryProduct> productList,
                                   OnProductClickListener listener,
                                   OnMoveToDisplayClickListener moveListener) {
        this.context = context;
        this.productList = productList;
        this.listener = listener;
        this.moveListener = moveListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_inventory_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InventoryProduct product = productList.get(position);
        holder.tvProductName.setText(product.getName());
        holder.tvPrice.setText(product.getPrice());
        holder.tvExpiry.setText("Expires " + product.getExpiry());
        holder.tvBatchNumber.setText("Batch #: " + product.getBatchNumber());
        holder.tvQuantity.setText("Qty: " + product.getQuantity());

        // The background is set on every bind in both branches because a recycled view keeps the
        // drawable of the row it last showed.
        boolean highlighted = highlightBarcode != null && highlightBarcode.equals(product.getBarcode());
        holder.itemView.setBackgroundResource(highlighted ? R.drawable.bg_card_highlight : R.drawable.bg_white_card);

        // The row listener is final, so either every row gets a click handler or none does.
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onProductClick(product));
        }

        // The badge shows only for two or more batches; the else branch clears the handler so a
        // recycled view can't open another product's batch list.
        if (product.getBatchCount() > 1) {
            holder.tvBatchBadge.setVisibility(View.VISIBLE);
            holder.tvBatchBadge.setText(product.getBatchCount() + " batches \u00b7 tap to view");
            holder.tvBatchBadge.setOnClickListener(v ->
                    BatchListDialog.show(context, product.getName(), product.getBarcode()));
        } else {
            holder.tvBatchBadge.setVisibility(View.GONE);
            holder.tvBatchBadge.setOnClickListener(null);
        }

        // setMoveListener triggers no rebind, so rows already on screen keep their old button
        // state until they are bound again.
        boolean showMoveButton = moveListener != null;
        holder.btnMoveToDisplay.setVisibility(showMoveButton ? View.VISIBLE : View.GONE);
        if (showMoveButton) {
            holder.btnMoveToDisplay.setOnClickListener(v -> moveListener.onMoveToDisplayClick(product));
        }
    }

    @Override
    public int getItemCount() {
        return productList != null ? productList.size() : 0;
    }

    /** Marks a product to highlight (by barcode) and rebinds so it draws distinctly. */
    public void setHighlightBarcode(String barcode) {
        this.highlightBarcode = barcode;
        // Rebinding every row redraws both the card that was highlighted and the new one.
        notifyDataSetChanged();
    }

    /** Adapter position of the highlighted product, or -1 if not present/none set. */
    public int highlightPosition() {
        if (highlightBarcode == null) return -1;
        // A linear scan that returns the first match; the same barcode at positions 2 and 5 gives
        // 2.
        for (int i = 0; i < productList.size(); i++) {
            if (highlightBarcode.equals(productList.get(i).getBarcode())) return i;
        }
        return -1;
    }

    /** Shows the move button with this listener from the next bind on; null hides it. */
    public void setMoveListener(OnMoveToDisplayClickListener moveListener) {
        this.moveListener = moveListener;
    }

    /** Replaces the dataset. */
    public void setProducts(List<InventoryProduct> products) {
        // Changes the list passed to the constructor in place, so that list must support clear and
        // addAll.
        productList.clear();
        productList.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once at creation, so binding doesn't repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvBatchBadge;
        TextView tvProductName;
        TextView tvPrice;
        TextView tvExpiry;
        TextView tvBatchNumber;
        TextView tvQuantity;
        AppCompatButton btnMoveToDisplay;

        public ViewHolder(View itemView) {
            super(itemView);
            tvBatchBadge = itemView.findViewById(R.id.tvBatchBadge);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvExpiry = itemView.findViewById(R.id.tvExpiry);
            tvBatchNumber = itemView.findViewById(R.id.tvBatchNumber);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            btnMoveToDisplay = itemView.findViewById(R.id.btnMoveToDisplay);
        }
    }
}
