/*
 * Shows the recipes of the day as cards, wrapping the given array in a provider that maps each
 * entry to its recipe id and date. Binding adds a banner text on top of the base card binding: the
 * first card gets a fixed title string and each other card a label built from its date.
 */
package de.evlator.model;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.evlator.ads.AdsFactory;
import de.evlator.data.RecipeOfTheDay;
import de.evlator.rezeptebase.R;

public class RecipeOfTheDayCardRecyclerAdapter extends BaseRecipeCardRecyclerAdapter {
    private final int aViewHolderLayoutRes;

    public RecipeOfTheDayCardRecyclerAdapter(RecipeOfTheDay[] recipeOfTheDays, int viewHolderResId, int unique) {
        super(AdsFactory.VIEW_TYPE_RECIPE_OF_THE_DAY, 0, new RecipeOfTheDayProvider(recipeOfTheDays), unique, true);

        aViewHolderLayoutRes = viewHolderResId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(aViewHolderLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The cast relies on onCreateViewHolder creating every holder as this ViewHolder type.
        final ViewHolder viewHolder = (ViewHolder) holder;

        if (viewHolder.bannerTextView != null) {
            final String text;

            if (position == 0) {
                text = viewHolder.bannerTextView.getContext().getString(R.string.recipeOfTheDayTitle);
            } else {
                // The date is read as a decimal number. Its last two digits are printed first,
                // then the two digits before them, each followed by a dot and without zero
                // padding.
                final int date = aProvider.getItemDate(position);

                text = viewHolder.bannerTextView.getContext().getString(R.string.recipeOfTheDayBannerWord1) + " " + (date % 100) + "." + ((date / 100) % 100) + ".";
            }

            // Sets the text only when it differs, avoiding a needless relayout on rebind.
            if (!TextUtils.equals(viewHolder.bannerTextView.getText(), text)) {
                viewHolder.bannerTextView.setText(text);
            }
        }
    }

    private static class ViewHolder extends BaseRecipeViewHolder {
        private final TextView bannerTextView;

        protected ViewHolder(BaseRecipeCardRecyclerAdapter adapter, View itemView) {
            super(adapter, itemView);

            final View v = itemView.findViewById(R.id.banner_text);

            // A layout without a TextView banner_text leaves this null, and its cards get no
            // banner.
            bannerTextView = v instanceof TextView ? (TextView) v : null;
        }
    }

    /**
     * Adapts the array directly. getItemId and getItemDate index it with no bounds check, so a
     * position must be below getItemCount().
     */
    private static class RecipeOfTheDayProvider extends BaseRecipeProvider {
        private final RecipeOfTheDay[] aRecipeOfTheDays;

        private RecipeOfTheDayProvider(RecipeOfTheDay[] recipeOfTheDays) {
            aRecipeOfTheDays = recipeOfTheDays;
        }

        @Override
        public int getItemId(int position) {
            return aRecipeOfTheDays[position].recipeId;
        }

        @Override
        public int getItemCount() {
            return aRecipeOfTheDays.length;
        }

        @Override
        public int getItemDate(int position) {
            return aRecipeOfTheDays[position].date;
        }

        @Override
        public String getTitle() {
            // Returns a fixed title that does not depend on the data.
            return "Rezept des Tages";
        }
    }
}
