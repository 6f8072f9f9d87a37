/*
 * Shows every category from the database as a clickable item with a Picasso-loaded icon, a title
 * and a colour. The category array is loaded when the adapter is attached to its first
 * RecyclerView and cleared when the last one detaches, tracked by a counter. Each holder remembers
 * the image URL it last requested so that rebinding the same category issues no new load, and
 * recycling calls update(null), which cancels a pending load and blanks the views. The resource
 * flag uiVersionEatClub decides whether the category colour tints the icon or fills the root
 * view's background.
 */
package de.evlator.model;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.evlator.data.Category;
import de.evlator.data.DatabaseHelper;
import de.evlator.rezeptebase.R;

public class StartPageCategoryRecyclerAdapter extends RecyclerView.Adapter<StartPageCategoryRecyclerAdapter.ViewHolder> {

    private OnCategoryClickListener aOnCategoryClickListener;
    /**
     * Starts as Category.EMPTY so getItemCount is 0 before attachment and the field is never null.
     */
    private Category[] aCategories = Category.EMPTY;
    /**
     * Number of RecyclerViews this adapter is currently attached to.
     */
    private int aRecyclerViewCount;

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        aOnCategoryClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.startpage_categories_item, parent, false));
        // The category is looked up at click time from the holder's current binding position, not
        // from the position it was created for.
        holder.itemView.setOnClickListener(v -> {
            final OnCategoryClickListener listener = aOnCategoryClickListener;
            if (listener != null) {
                listener.onCategoryClicked(aCategories[holder.getBindingAdapterPosition()]);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StartPageCategoryRecyclerAdapter.ViewHolder holder, int position) {
        holder.update(aCategories[position]);
    }

    public void onViewRecycled(@NonNull StartPageCategoryRecyclerAdapter.ViewHolder holder) {
        // Passing null cancels any pending icon load and clears image, title and background before
        // the holder is reused.
        holder.update(null);
    }

    @Override
    public int getItemCount() {
        return aCategories.length;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Post-increment: only the first attach (count 0 to 1) queries the database; further
        // attaches share the loaded array.
        if (aRecyclerViewCount++ == 0) {
            aCategories = DatabaseHelper.getInstance(recyclerView.getContext()).getAllCategories();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Pre-decrement: the array is released only when the last RecyclerView detaches (count 1
        // to 0).
        if (--aRecyclerViewCount == 0) {
            aCategories = Category.EMPTY;
        }
    }

    /*package*/ static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each view field is null when the layout lacks the id or has a different view type there;
         * update checks each before use.
         */
        final ImageView imageView;
        final View rootView;
        final TextView titleView;
        /**
         * URL last requested into imageView, or null when none.
         */
        String imageUrl;

        private ViewHolder(View itemView) {
            super(itemView);

            final View image = itemView.findViewById(R.id.image);
            imageView = image instanceof ImageView img ? img : null;
            final View title = itemView.findViewById(R.id.title);
            titleView = title instanceof TextView txt ? txt : null;
            rootView = itemView.findViewById(R.id.root);
        }

        /*package*/ void update(Category category) {
            if (imageView != null) {
                final String url = category == null ? null : category.getIcon(imageView.getContext());
                // Runs only when the URL changes; TextUtils.equals treats two nulls as equal, so
                // rebinding the same or an absent icon does nothing.
                if (!TextUtils.equals(imageUrl, url)) {
                    final Picasso picasso = Picasso.get();

                    if (imageUrl != null) {
                        // Cancels the previous request so a late result for the old URL cannot
                        // land in this reused view.
                        picasso.cancelRequest(imageView);
                    }

                    imageUrl = url;

                    if (url == null) {
                        imageView.setImageDrawable(null);
                    } else {
                        picasso
                                .load(url)
                                .into(imageView);
                    }
                }

                // With this flag the category colour tints the icon; the single empty state set
                // matches every view state, and a null category gives 0, a transparent tint.
                if (itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub)) {
                    final int color = category != null ? category.getColor() : 0;
                    imageView.setImageTintList(new ColorStateList(
                            new int[][] { new int[] { } },
                            new int[] { color }));
                }
            }

            if (titleView != null) {
                final String text = category == null ? null : category.getName();
                // Empty text clears the view only if it still shows something; otherwise setText
                // runs only when the text differs.
                if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(titleView.getText())) {
                    titleView.setText(null);
                } else if (!TextUtils.equals(text, titleView.getText())) {
                    titleView.setText(text);
                }
            }

            // Without the flag the colour goes to the root background instead, 0 making it
            // transparent.
            if (!itemView.getContext().getResources().getBoolean(R.bool.uiVersionEatClub) && rootView != null) {
                rootView.setBackgroundColor(category != null ? category.getColor() : 0);
            }
        }
    }
}
