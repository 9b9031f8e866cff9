/*
 * Fetches the store's notifications from the server and shows them through an inner adapter that
 * keeps its own copy of the list. The list is reloaded whole on every resume, on each realtime
 * change and after a refill is answered, so local changes such as a read mark last only until the
 * next load. A tap marks the entry read on screen before the server call returns, then starts an
 * Intent built from the entry's meta fields. Clearing one entry or all of them asks first and
 * changes the list only after the server reports success. Refill cards carry accept and decline
 * buttons that stay disabled while their request is pending.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification centre: the store's notifications from the server, unread ones marked with a
 * dot. A tap marks the entry read and opens what it is about; a long press clears it; refill
 * requests can be fulfilled or rejected here by the staff who bring stock out.
 */
public class NotificationsActivity extends AppCompatActivity implements RealtimeClient.Listener {

    private RecyclerView rvNotifications;
    private TextView tvEmptyState;
    private View btnDismissAll;
    /**
     * Created with the activity, so load callbacks and showEmptyState can use it before any data
     * has arrived.
     */
    private final NotificationAdapter adapter = new NotificationAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        rvNotifications = findViewById(R.id.rvNotifications);
        rvNotifications.setLayoutManager(new LinearLayoutManager(this));
        rvNotifications.setAdapter(adapter);
        tvEmptyState = findViewById(R.id.tvNotificationsEmptyState);
        btnDismissAll = findViewById(R.id.btnMarkAllRead);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // This button's visibility is set by showEmptyState: it is hidden whenever the list is
        // empty.
        btnDismissAll.setOnClickListener(v -> confirmDismissAll());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also the first load; coming back from a target shows what changed there.
        load();
    }

    @Override
    public void onRealtimeChange() {
        // Any change reported by the realtime client triggers a full reload rather than a merge
        // into the current list.
        load();
    }

    private void load() {
        PantryGoApiClient.getNotifications(new PantryGoApiClient.NotificationListCallback() {
            @Override
            public void onSuccess(List<NotificationItem> notifications) {
                if (isDestroyed()) return;
                // Replaces the adapter's contents wholesale, so the server's read state overwrites
                // any read marks set locally since the last load.
                adapter.setItems(notifications);
                // Must come after setItems, because showEmptyState decides from the adapter's
                // current count.
                showEmptyState("No notifications yet");
            }

            @Override
            public void onFailure(String message) {
                if (isDestroyed()) return;
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
                // The previous list stays on failure; the error text only shows when that list is
                // empty, such as when the first load fails.
                showEmptyState(message);
            }
        });
    }

    /** Shows the empty state (with this text) when there is nothing in the list. */
    private void showEmptyState(String text) {
        // The text is always set but shown only when empty, so a caller's message is invisible
        // while rows exist.
        boolean empty = adapter.getItemCount() == 0;
        tvEmptyState.setText(text);
        tvEmptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        btnDismissAll.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void onItemTapped(NotificationItem item) {
        // An entry that is already read makes no server call; one without a key cannot be marked
        // on the server, so it stays unread here too, but the tap still opens its target.
        if (!item.isRead() && item.key != null) {
            item.markRead();
            // The item is the same object the adapter holds, so rebinding is enough to hide its
            // dot.
            adapter.notifyDataSetChanged();
            PantryGoApiClient.markNotificationRead(item.key, new PantryGoApiClient.Callback() {
                @Override public void onSuccess() { }
                @Override public void onFailure(String message) {
                    // The next load shows it unread again.
                }
            });
        }
        // Navigation does not wait for the read call; it happens whatever that call returns.
        Intent target = targetFor(item);
        if (target != null) startActivity(target);
    }

    /** Where a tap leads, from the entry's meta; null when it points nowhere this user can go. */
    private Intent targetFor(NotificationItem item) {
        // Falls back to the type's name in lower case, so a LOW_STOCK entry with no meta.kind
        // gives "low_stock"; it only reaches the tab cases if that string equals one of the tab
        // constants.
        String kind = item.targetKind();
        switch (kind) {
            case "restock":
                // Restocking is ordered from suppliers, which only the owner does.
                return PantryGoApiClient.isAdmin() ? new Intent(this, OrderListActivity.class) : null;
            case InventoryMonitoringActivity.TAB_EXPIRED:
            case InventoryMonitoringActivity.TAB_EXPIRING:
            case InventoryMonitoringActivity.TAB_LOW_STOCK:
                // The kind itself is passed as the tab, which is valid here because it has just
                // matched one of the tab constants.
                return monitoring(kind, item);
            case "refill":
                // Clerks (who ask for refills) have no inventory screens; the stock to bring out
                // sits in the Stockroom.
                if (PantryGoApiClient.isClerk() || item.category == null) {
                    // Also taken when the entry has no category, because the category screen
                    // cannot open without one.
                    return monitoring(InventoryMonitoringActivity.TAB_LOW_STOCK, item);
                }
                return categoryDetail(item, "Stockroom");
            default:
                // Any other kind needs both category and barcode; the location is "Stockroom" only
                // when meta.to is exactly that, and anything else, null included, opens "On
                // Display".
                if (item.category == null || item.barcode == null) return null;
                return categoryDetail(item, "Stockroom".equals(item.to) ? "Stockroom" : "On Display");
        }
    }

    private Intent monitoring(String tab, NotificationItem item) {
        Intent intent = new Intent(this, InventoryMonitoringActivity.class);
        intent.putExtra(InventoryMonitoringActivity.EXTRA_TAB, tab);
        // keyFor reads only the barcode and expiry date of the entity, so when it carries barcode
        // 480 and expiry 2028-01-06 the key is "480|2028-01-06", and a null expiry gives "480|";
        // without a barcode no row is highlighted.
        if (item.barcode != null) {
            ProductEntity product = new ProductEntity(item.barcode, null, item.category, null,
                    null, null, 0, item.expiryDate, null, 0, null);
            intent.putExtra(InventoryMonitoringActivity.EXTRA_HIGHLIGHT_KEY,
                    MonitoringItem.keyFor(product));
        }
        return intent;
    }

    private Intent categoryDetail(NotificationItem item, String location) {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra(CategoryDetailActivity.EXTRA_CATEGORY_NAME, item.category);
        intent.putExtra(CategoryDetailActivity.EXTRA_LOCATION, location);
        intent.putExtra(CategoryDetailActivity.EXTRA_HIGHLIGHT_BARCODE, item.barcode);
        return intent;
    }

    private void confirmClear(NotificationItem item) {
        // Without a key the server has nothing to clear, so a long press does nothing.
        if (item.key == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Clear notification?")
                .setMessage(item.title)
                .setPositiveButton("Clear", (d, w) -> PantryGoApiClient.clearNotification(item.key,
                        afterClearing(() -> adapter.remove(item))))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmDismissAll() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss all notifications?")
                .setMessage("They'll be cleared from this list.")
                .setPositiveButton("Dismiss all", (d, w) -> PantryGoApiClient.dismissAllNotifications(
                        afterClearing(() -> adapter.setItems(new ArrayList<>()))))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Once the server has cleared, takes the entries off the list; a failure is shown. */
    private PantryGoApiClient.Callback afterClearing(Runnable removeFromList) {
        // On failure nothing is removed, so the list keeps showing what the server still holds.
        return new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                if (isDestroyed()) return;
                removeFromList.run();
                showEmptyState("No notifications yet");
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };
    }

    private void resolveRefill(NotificationItem item, boolean fulfilled, View buttonsRow) {
        // Both buttons are disabled before the request so a second tap cannot send it twice; they
        // are re-enabled only on failure, because success reloads and rebinds the rows.
        setButtonsEnabled(buttonsRow, false);
        PantryGoApiClient.resolveRefill(item.refillId, fulfilled, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                if (isDestroyed()) return;
                Toast.makeText(NotificationsActivity.this,
                        fulfilled ? "Refill done" : "Refill request rejected",
                        Toast.LENGTH_SHORT).show();
                // Reloads instead of removing the row locally, so the card shows whatever state
                // the server gives the answered refill.
                load();
            }

            @Override
            public void onFailure(String message) {
                if (isDestroyed()) return;
                setButtonsEnabled(buttonsRow, true);
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void setButtonsEnabled(View buttonsRow, boolean enabled) {
        // The row passed in must contain both button ids; every caller passes a holder's
        // buttonsRow.
        buttonsRow.findViewById(R.id.btnAccept).setEnabled(enabled);
        buttonsRow.findViewById(R.id.btnDecline).setEnabled(enabled);
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {

        private final List<NotificationItem> items = new ArrayList<>();

        void setItems(List<NotificationItem> newItems) {
            // Copies the entries into the adapter's own list, so later changes to the caller's
            // list do not reach the adapter.
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        void remove(NotificationItem item) {
            // indexOf matches by equals, and NotificationItem does not override it, so only the
            // same object is found; after a reload has replaced the objects, the old item is not
            // found and nothing is removed.
            int position = items.indexOf(item);
            if (position < 0) return;
            items.remove(position);
            // Only the removed row is notified, so the rows around it keep their state and animate
            // into place.
            notifyItemRemoved(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            NotificationItem item = items.get(position);
            h.cardContainer.setBackgroundResource(item.type.cardBackground);
            h.ivIcon.setImageResource(item.type.icon);
            h.tvCategoryHeader.setText(item.categoryHeader);
            h.tvItemTitle.setText(item.title);
            h.tvItemDescription.setText(item.description);
            boolean hasExtra = item.extraInfo != null && !item.extraInfo.isEmpty();
            h.tvItemExtraInfo.setText(hasExtra ? item.extraInfo : "");
            h.tvItemExtraInfo.setVisibility(hasExtra ? View.VISIBLE : View.GONE);
            h.tvSource.setText(item.source);
            h.tvTimestamp.setText(item.timestamp);
            // INVISIBLE rather than GONE keeps the dot's space, so the card text does not shift
            // once it is read.
            h.vUnreadDot.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);

            // Refill requests are answered by whoever brings stock out: not the Clerk who asked.
            boolean refillActions = item.refillId > 0 && !PantryGoApiClient.isClerk();
            h.buttonsRow.setVisibility(refillActions ? View.VISIBLE : View.GONE);
            // Recycled holders can still carry buttons disabled by another row's pending refill,
            // so each bind enables them again.
            setButtonsEnabled(h.buttonsRow, true);
            // The listeners are set again on every bind so that they act on the item now bound to
            // this holder, not on an earlier one.
            h.btnAccept.setOnClickListener(v -> resolveRefill(item, true, h.buttonsRow));
            h.btnDecline.setOnClickListener(v -> resolveRefill(item, false, h.buttonsRow));

            h.itemView.setOnClickListener(v -> onItemTapped(item));
            h.itemView.setOnLongClickListener(v -> {
                confirmClear(item);
                return true;
            });
        }

        /**
         * Looks up each child view once per inflated row, so onBindViewHolder only sets values.
         */
        class Holder extends RecyclerView.ViewHolder {
            final View cardContainer;
            final ImageView ivIcon;
            final TextView tvCategoryHeader;
            final TextView tvItemTitle;
            final TextView tvItemDescription;
            final TextView tvItemExtraInfo;
            final TextView tvSource;
            final TextView tvTimestamp;
            final View vUnreadDot;
            final View buttonsRow;
            final View btnAccept;
            final View btnDecline;

            Holder(View view) {
                super(view);
                cardContainer = view.findViewById(R.id.cardContainer);
                ivIcon = view.findViewById(R.id.ivIcon);
                tvCategoryHeader = view.findViewById(R.id.tvCategoryHeader);
                tvItemTitle = view.findViewById(R.id.tvItemTitle);
                tvItemDescription = view.findViewById(R.id.tvItemDescription);
                tvItemExtraInfo = view.findViewById(R.id.tvItemExtraInfo);
                tvSource = view.findViewById(R.id.tvSource);
                tvTimestamp = view.findViewById(R.id.tvTimestamp);
                vUnreadDot = view.findViewById(R.id.vUnreadDot);
                buttonsRow = view.findViewById(R.id.buttonsRow);
                btnAccept = view.findViewById(R.id.btnAccept);
                btnDecline = view.findViewById(R.id.btnDecline);
            }
        }
    }
}
