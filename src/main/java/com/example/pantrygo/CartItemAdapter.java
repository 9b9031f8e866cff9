package com.example.pantrygo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Binds the cart's lines with +, - and remove controls. Every change goes through Cart, and the
 * listener tells the screen to refresh its totals and rows.
 */
public class CartItemAdapter extends RecyclerView.Adapter<CartItemAdapter.ViewHolder> {

    public interface Listener {
        /** A line's quantity went up or down; the rows themselves are unchanged. */
        void onQuantityChanged();

        /** A line was taken out of the cart. */
        void onRemoved();
    }

    /** Cart's own live list, held by reference, so the rows follow the cart. */
    private final List<CartItem> items;
    private final Listener listener;

    public CartItemAdapter(List<CartItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartItem item = items.get(position);
        holder.tvName.setText(item.name);
        holder.tvSubtitle.setText(String.format(Locale.US, "₱%.2f each", item.unitPrice));
        holder.tvQuantity.setText(String.valueOf(item.quantity));
        holder.tvLineTotal.setText(String.format(Locale.US, "₱%.2f", item.lineTotal()));

        // Cart.setQuantity ignores anything below 1, so minus stops at 1 and remove drops the line.
        boolean canDecrease = item.quantity > 1;
        holder.btnMinus.setEnabled(canDecrease);
        holder.btnMinus.setAlpha(canDecrease ? 1f : 0.4f);

        holder.btnMinus.setOnClickListener(v -> {
            if (item.quantity <= 1) return;
            Cart.setQuantity(item.barcode, item.quantity - 1);
            listener.onQuantityChanged();
        });
        holder.btnPlus.setOnClickListener(v -> {
            Cart.setQuantity(item.barcode, item.quantity + 1);
            listener.onQuantityChanged();
        });
        holder.btnRemove.setOnClickListener(v -> {
            Cart.removeItem(item.barcode);
            listener.onRemoved();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvSubtitle, tvQuantity, tvLineTotal;
        final View btnMinus, btnPlus, btnRemove;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCartItemName);
            tvSubtitle = itemView.findViewById(R.id.tvCartItemSubtitle);
            tvQuantity = itemView.findViewById(R.id.tvCartItemQuantity);
            tvLineTotal = itemView.findViewById(R.id.tvCartItemLineTotal);
            btnMinus = itemView.findViewById(R.id.btnCartQtyMinus);
            btnPlus = itemView.findViewById(R.id.btnCartQtyPlus);
            btnRemove = itemView.findViewById(R.id.btnCartRemove);
        }
    }
}
