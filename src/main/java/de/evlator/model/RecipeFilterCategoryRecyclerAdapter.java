/*
 * Shows the database's categories as tiles that the user can toggle, and tracks which positions
 * are selected. Categories load when the adapter attaches to its first RecyclerView and are
 * dropped when the last one detaches, so item and selection ids only mean something while the
 * adapter is attached. A click goes first to an optional listener, which can consume it; otherwise
 * it toggles the position in a sparse set. Each bind derives the tile's alpha, selected state and
 * tint from that set and two constructor flags. A resource flag switches between an EatClub look
 * (tinted and spaced) and a colored-background look.
 */
package de.evlator.model;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.evlator.data.Category;
import de.evlator.data.DatabaseHelper;
import de.evlator.rezeptebase.R;

public class RecipeFilterCategoryRecyclerAdapter extends RecyclerView.Adapter<RecipeFilterCategoryRecyclerAdapter.ViewHolder> {
    /**
     * Holds adapter positions, not category ids. A position is present only while it is selected,
     * so size() is the explicit selection count and the keys come back in ascending order.
     */
    private final SparseBooleanArray aSelected = new SparseBooleanArray();
    /**
     * When true, every tile renders as selected whatever aSelected holds, and selection changes
     * skip the rebind because nothing visible changes.
     */
    private final boolean aAllSelected;
    /**
     * When true, an empty selection renders and reports as if everything were selected. Selecting
     * the first position then turns every other tile unselected, which is why setSelected rebinds
     * the whole list.
     */
    private final boolean allSelectedIfNoSelection;
    private Category[] aCategories = Category.EMPTY;

    private OnItemClickListener aOnItemClickListener;
    /**
     * Counts the RecyclerViews this adapter is attached to. Categories are loaded when the count
     * goes from 0 to 1 and released when it goes from 1 to 0.
     */
    private int aRecyclerViewCount;
    private ItemDecoration itemDecoration;

    public RecipeFilterCategoryRecyclerAdapter() {
        this(false);
    }

    public RecipeFilterCategoryRecyclerAdapter(boolean allSelected) {
        this(allSelected, false);
    }

    public RecipeFilterCategoryRecyclerAdapter(boolean allSelected, boolean allSelectedIfNoSelection) {
        super();
        aAllSelected = allSelected;
        this.allSelectedIfNoSelection = allSelectedIfNoSelection;
        // Item ids are category ids, so RecyclerView can keep each view tied to the same category
        // across the full rebinds that selection changes trigger.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder lViewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_filter_category_item, parent, false));
        lViewHolder.itemView.setOnClickListener(view -> {
            // A listener that returns true consumes the click and the tile is not toggled. The
            // position is read at click time because the holder may since have been rebound to
            // another item.
            if (aOnItemClickListener != null && aOnItemClickListener.onItemClick(lViewHolder.itemView, lViewHolder.getBindingAdapterPosition())) {
                return;
            }

            // Toggles the position: a missing key counts as unselected, so the first click selects
            // it.
            setSelected(lViewHolder.getBindingAdapterPosition(), !aSelected.get(lViewHolder.getBindingAdapterPosition(), false));
        });
        return lViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.update(aCategories[position]);
        // Passes the selection for this item; updateSelection may still override it when
        // allSelectedIfNoSelection applies.
        updateSelection(holder, aAllSelected || aSelected.get(position));
    }

    /**
     * Shows a selected tile fully opaque and an unselected one at 20% alpha. It also sets the
     * view's selected state so state-based drawables follow.
     */
    private void updateSelection(ViewHolder holder, boolean isSelected) {
        if (allSelectedIfNoSelection && aSelected.size() == 0) {
            isSelected = true;
        }
        holder.itemView.setAlpha(isSelected ? 1f : .2f);
        holder.itemView.setSelected(isSelected);

        if (!holder.itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
            // EatClub layouts get no color filter
            if (holder.imageView != null && holder.colorFilter != (isSelected ? Color.WHITE : Color.BLACK)) {
                // holder.colorFilter caches the last filter applied, so a rebind with an unchanged
                // state skips setColorFilter. Its initial 0 matches neither white nor black, so
                // the first bind always applies one.
                holder.imageView.setColorFilter(holder.colorFilter = (isSelected ? Color.WHITE : Color.BLACK));
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The post-increment means the test sees the count before this attach, so only the first
        // RecyclerView triggers the database load.
        if (aRecyclerViewCount++ == 0) {
            // This is the very first RecyclerView, load entries
            aCategories = DatabaseHelper.getInstance(recyclerView.getContext()).getAllCategories();
        }

        if (recyclerView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
            // A single decoration instance is shared by all attached RecyclerViews and kept for
            // reuse after a detach.
            if (itemDecoration == null) {
                itemDecoration = new ItemDecoration();
            }
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Once the last RecyclerView detaches, the categories are released and getItemCount drops
        // to 0. aSelected is kept, so its positions apply to whatever list the next attach loads.
        if (--aRecyclerViewCount == 0) {
            aCategories = Category.EMPTY;
        }
        if (recyclerView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
            if (itemDecoration != null) {
                recyclerView.removeItemDecoration(itemDecoration);
            }
        }
    }

    public void setSelected(int position, boolean select) {
        // indexOfKey is negative when the position is absent, meaning unselected. The state
        // changes only when it differs from select, so repeating a call with the same value does
        // nothing.
        int i = aSelected.indexOfKey(position);

        if (i < 0 && select || i >= 0 && !select) {
            // changed
            if (select) {
                aSelected.put(position, true);
            } else {
                aSelected.delete(position);
            }

            if (!aAllSelected) {
                // Uses a full rebind rather than notifyItemChanged, because with
                // allSelectedIfNoSelection the first or last selection changes how every other
                // tile looks.
                notifyDataSetChanged();
            }
        }
    }

    public void clearSelection() {
        if (aSelected.size() > 0) {
            aSelected.clear();

            if (!aAllSelected) {
                notifyDataSetChanged();
            }
        }
    }

    public boolean hasSelection() {
        // Returns true whenever either all-selected flag is set, even if aSelected is empty;
        // getSelectionCount still counts only explicit selections.
        return aAllSelected || aSelected.size() > 0 || allSelectedIfNoSelection;
    }

    public boolean isSelected(int position) {
        // Matches what the tile shows: an explicit selection, aAllSelected, or the fallback for an
        // empty selection.
        return aAllSelected || aSelected.get(position, false) || allSelectedIfNoSelection && aSelected.size() == 0;
    }

    public int getSelectionCount() {
        return aSelected.size();
    }

    /**
     * index runs from 0 to getSelectionCount()-1, and the positions come back in ascending order.
     */
    public int getSelectionPosition(int index) {
        return aSelected.keyAt(index);
    }

    public int getSelectionId(int index) {
        // Maps the index-th selected position to its category id, so it needs the categories
        // loaded, that is, the adapter attached.
        return aCategories[aSelected.keyAt(index)].getId();
    }

    @Override
    public int getItemCount() {
        return aCategories.length;
    }

    @Override
    public long getItemId(int position) {
        return aCategories[position].getId();
    }

    public void setOnClickListener(OnItemClickListener listener) {
        aOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * Return true to consume the click and suppress the built-in toggle.
         */
        boolean onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleView;
        final View rootView;

        /**
         * Holds the icon URL last requested into imageView. It lets a rebind skip reloading the
         * same icon and signals when a pending request may need cancelling.
         */
        String imageUrl;
        int colorFilter;

        private ViewHolder(View view) {
            super(view);

            View v = view.findViewById(R.id.image);
            // A view that is missing from the inflated layout, or of another type, becomes null,
            // and the binding steps that use it are skipped.
            imageView = v instanceof ImageView ? (ImageView) v : null;

            v = view.findViewById(R.id.title);
            titleView = v instanceof TextView ? (TextView) v : null;

            rootView = view.findViewById(R.id.root);
        }

        void update(Category category) {
            if (imageView != null) {
                String url = category == null ? null : category.getIcon(imageView.getContext());

                // Only a changed URL triggers any work; a null URL clears the image.
                if (!TextUtils.equals(imageUrl, url)) {
                    Picasso picasso = Picasso.get();

                    if (imageUrl != null) {
                        // there might be an ongoing request for the previous icon, abort it, if any
                        picasso.cancelRequest(imageView);
                    }

                    imageUrl = url;

                    if (url == null) {
                        imageView.setImageDrawable(null);
                    } else {
                        picasso.load(url).into(imageView);
                    }
                }

                if (itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
                    @ColorInt int color = category != null ? category.getColor() : Color.TRANSPARENT;
                    // The default and selected states both use the category color, so the tint
                    // does not change with selection. A null category tints transparent.
                    ColorStateList tintList = new ColorStateList(new int[][]{new int[]{}, new int[]{android.R.attr.state_selected},}, new int[]{color, color});
                    imageView.setImageTintList(tintList);
                }
            }

            if (titleView != null) {
                String title = category == null ? null : category.getName();

                // An empty or null title clears the text only when some text is shown. Otherwise
                // the text is set only when it differs, which avoids needless relayouts.
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(titleView.getText())) {
                    titleView.setText(null);
                } else if (!TextUtils.equals(title, titleView.getText())) {
                    titleView.setText(title);
                }
            }

            if (!itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
                // EatClub layouts get no background color
                if (rootView != null) {
                    rootView.setBackgroundColor(category == null ? Color.TRANSPARENT : category.getColor());
                }
            }
        }
    }

    /**
     * Adds spacing below each tile except those in the last grid row. It acts only under a
     * GridLayoutManager and leaves offsets untouched for other layout managers.
     */
    private static class ItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getAdapter() != null && parent.getLayoutManager() instanceof GridLayoutManager) {
                final int itemCount = parent.getAdapter().getItemCount();
                final int position = parent.getChildAdapterPosition(view);
                final int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                // For example, a density of 3.0 gives 6 pixels.
                final int space = (int) (view.getResources().getDisplayMetrics().density * 2); // 2 dips

                // itemCount % spanCount is the size of a partial last row, or 0 when that row is
                // full with spanCount items. With 7 items in 3 spans the last row has 1, so
                // positions 0–5 get space and 6 gets none. With 6 items the last row holds 3, so
                // only positions 0–2 get space.
                int lastRowItemCount = itemCount % spanCount;
                if (position < itemCount - (lastRowItemCount == 0 ? spanCount : lastRowItemCount)) { // not in the last row
                    outRect.set(0, 0, 0, space);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        }
    }
}
