/*
 * Base adapter for shopping list cards, all built from one recipe item layout: a title, a portion
 * caption, portion minus and plus buttons, a remove button and a table of ingredient rows.
 * Subclasses fill cards through the ViewHolder setters and receive taps through the protected
 * hooks, which do nothing here. Binding stores the adapter in the holder and recycling clears it,
 * so taps on a recycled holder reach no adapter. While attached to at least one RecyclerView, the
 * adapter observes ShoppingListVault and redraws every card on any change.
 */
package de.evlator.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.data.Ingredient;
import de.evlator.data.ShoppingListVault;
import de.evlator.rezeptebase.R;

abstract public class ShoppingListBaseRecyclerAdapter extends RecyclerView.Adapter<ShoppingListBaseRecyclerAdapter.ViewHolder> {

    /**
     * Number of RecyclerViews this adapter is currently attached to. The vault observer is
     * registered on the change from 0 to 1 and unregistered on the change back to 0.
     */
    private int aRecyclerViewCount;
    private ShoppingListVault.Observer aObserver;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup pParent, final int pViewType) {
        final LayoutInflater inflater = LayoutInflater.from(pParent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.shopping_list_recipe_item, pParent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder pHolder, final int pPosition) {
        // Subclasses call this first so that button and ingredient taps on the bound holder route
        // to this adapter's hooks.
        pHolder.aAdapter = this;
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        holder.aAdapter = null;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // The post-increment means only the first attach registers. The observer is created once
        // and kept, so the later unregister passes the same instance.
        if (aRecyclerViewCount++ == 0) {
            if (aObserver == null) {
                aObserver = new ShoppingListVault.Observer() {
                    @Override
                    public void onShoppingListVaultChanged() {
                        ShoppingListBaseRecyclerAdapter.this.notifyDataSetChanged();
                    }
                };
            }

            ShoppingListVault.sObservable.registerObserver(aObserver);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // The pre-decrement unregisters only when the last RecyclerView detaches.
        if (--aRecyclerViewCount == 0) {
            ShoppingListVault.sObservable.unregisterObserver(aObserver);
        }
    }

    /**
     * pPortionModify is -1 from the minus button and +1 from the plus button. The position comes
     * from getAdapterPosition, which can be RecyclerView.NO_POSITION.
     */
    protected void onModifyPortionCountClicked(final ViewHolder pHolder, final int pAdapterPosition, final int pPortionModify) {

    }

    protected void onRemoveRecipeClicked(final ViewHolder holder, final int adapterPosition) {

    }

    /**
     * pIndex is the row's child index in the table. It is -1 when neither the tapped view nor its
     * parent is a direct child of the table.
     */
    protected void onIngredientClicked(final ViewHolder holder, final int adapterPosition, final int pIndex) {

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView portionCountView;
        final ViewGroup tableLayout;
        /**
         * Number of children the inflated table already held before any ingredient rows were
         * added. Ingredient rows are inserted from index 0, so these fixed children stay after
         * them, and childCount minus this value counts the ingredient rows.
         */
        final int tableLayoutExcludeCount;
        final View modifyContainer;
        private View.OnClickListener aInternalOnIngredientClickListener;
        private ShoppingListBaseRecyclerAdapter aAdapter;
        /**
         * Starts at 1, so setPortionCount relies on its empty-caption check to draw the caption on
         * the first bind with a count of 1.
         */
        int portionCount = 1;
        String portionUnit;

        ViewHolder(final View itemView) {
            super(itemView);

            final View lTitleView = itemView.findViewById(R.id.title);
            titleView = lTitleView instanceof TextView ? (TextView) lTitleView : null;

            final View lTableLayout = itemView.findViewById(R.id.tableLayout);
            tableLayoutExcludeCount = (tableLayout = lTableLayout instanceof ViewGroup ? (ViewGroup) lTableLayout : null) != null ? tableLayout.getChildCount() : 0;

            modifyContainer = itemView.findViewById(R.id.recipe_modify_container);

            // Button listeners are set once when the holder is created. They reach the subclass
            // only through aAdapter, which is null while the holder is unbound.
            final View lBtnDecreaseCounter = itemView.findViewById(R.id.btn_decrease_counter);
            if (lBtnDecreaseCounter != null) {
                lBtnDecreaseCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        if (aAdapter != null)
                            aAdapter.onModifyPortionCountClicked(ViewHolder.this, getAdapterPosition(), -1);
                    }
                });
            }

            final View lBtnIncreaseCounter = itemView.findViewById(R.id.btn_increase_counter);
            if (lBtnIncreaseCounter != null) {
                lBtnIncreaseCounter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        if (aAdapter != null)
                            aAdapter.onModifyPortionCountClicked(ViewHolder.this, getAdapterPosition(), 1);
                    }
                });
            }

            final View lBtnShoppingList = itemView.findViewById(R.id.btn_shopping_list);
            if (lBtnShoppingList != null) {
                lBtnShoppingList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        if (aAdapter != null)
                            aAdapter.onRemoveRecipeClicked(ViewHolder.this, getAdapterPosition());
                    }
                });
            }

            final View lPortionCount = itemView.findViewById(R.id.text_portion_count);
            portionCountView = lPortionCount instanceof TextView ? (TextView) lPortionCount : null;
        }

        void setTitle(final CharSequence pTitle) {
            if (titleView != null) {
                // Null clears the title only when it is not already empty. Any other value is
                // written only when it differs, which avoids needless relayouts.
                if (pTitle == null && !TextUtils.isEmpty(titleView.getText())) {
                    titleView.setText(null);
                } else if (!TextUtils.equals(pTitle, titleView.getText())) {
                    titleView.setText(pTitle);
                }
            }
        }

        /**
         * Rows are never removed: surplus rows are hidden with GONE and kept for reuse, and
         * missing rows are inflated. For example, with 5 rows, a count of 3 hides rows 3 and 4,
         * and a count of 7 adds rows 5 and 6. Hidden rows below the new count become visible again
         * only through setIngredient. Returns false when there is no table, so callers skip
         * filling rows.
         */
        boolean setIngredientCount(final int pNewCount) {
            if (tableLayout == null)
                return false;

            final int lOldCount = tableLayout.getChildCount() - tableLayoutExcludeCount;

            if (lOldCount > pNewCount) {
                for (int i = pNewCount; i < lOldCount; i++) {
                    tableLayout.getChildAt(i).setVisibility(View.GONE);
                }
            } else if (lOldCount < pNewCount) {
                final LayoutInflater lInflater = LayoutInflater.from(tableLayout.getContext());

                // One listener per holder is shared by all its rows and created when rows are
                // first added.
                if (aInternalOnIngredientClickListener == null)
                    aInternalOnIngredientClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View pView) {
                            if (aAdapter != null) {
                                // the listener may sit on the marker inside the row
                                int lIndex = tableLayout.indexOfChild(pView);
                                if (lIndex < 0)
                                    lIndex = tableLayout.indexOfChild((View) pView.getParent());
                                aAdapter.onIngredientClicked(ViewHolder.this, getAdapterPosition(), lIndex);
                            }
                        }
                    };

                for (int i = lOldCount; i < pNewCount; i++) {
                    final View lItemView = lInflater.inflate(R.layout.shopping_list_value_row, tableLayout, false);
                    final IngredientViewHolder ingredientViewHolder = new IngredientViewHolder(lItemView);
                    lItemView.setTag(ingredientViewHolder);
                    // When a row has a marker, only the marker takes taps. Otherwise the whole row
                    // does.
                    if (ingredientViewHolder.markerView == null)
                        ingredientViewHolder.itemView.setOnClickListener(aInternalOnIngredientClickListener);
                    else
                        ingredientViewHolder.markerView.setOnClickListener(aInternalOnIngredientClickListener);
                    // Inserting at index i keeps the ingredient rows ahead of the fixed children.
                    // The tag lets setIngredient reach the row's holder without searching for its
                    // views.
                    tableLayout.addView(lItemView, i, lItemView.getLayoutParams());
                }
            }
            return true;
        }

        /**
         * pIndex is a table child index. An index with no child gives null and nothing happens.
         * The row is made visible even if its tag is not an IngredientViewHolder.
         */
        void setIngredient(final Ingredient pIngredient, final String pQuantity, final int pIndex, final int pState) {
            if (tableLayout == null)
                return;

            final View lItemView = tableLayout.getChildAt(pIndex);

            if (lItemView != null) {
                final Object lTag = lItemView.getTag();
                if (lTag instanceof IngredientViewHolder) {
                    ((IngredientViewHolder) lTag).update(pIngredient, pQuantity, pIndex, pState);
                }
                lItemView.setVisibility(View.VISIBLE);
            }
        }

        void setPortionUnit(final String pPortionUnit) {
            if (!TextUtils.equals(portionUnit, pPortionUnit)) {
                portionUnit = pPortionUnit;
                updatePortionText();
            }
        }

        void setPortionCount(final int pPortionCount) {
            // Also redraws when the caption is still empty, so the first bind writes the caption
            // even when the count equals the stored value.
            if (portionCount != pPortionCount || portionCountView != null && TextUtils.isEmpty(portionCountView.getText())) {
                portionCount = pPortionCount;
                updatePortionText();
            }
        }

        /**
         * Builds the caption as the prefix, the count and the unit, joined by a non-breaking space
         * so that count and unit stay on one line. In the EatClub UI, color and size spans cover
         * only the count: for a count of 12, the range [lStart, lEnd) spans exactly the two
         * digits.
         */
        private void updatePortionText() {
            if (portionCountView != null) {
                final Resources lResources = itemView.getResources();

                if (lResources.getBoolean(R.bool.uiVersionEatClub)) {
                    final ForegroundColorSpan lTextColor =
                            new ForegroundColorSpan(ResourcesCompat.getColor(lResources, R.color.fragment_shopping_list_portion_counter_text_color, null));
                    final AbsoluteSizeSpan lTextSize =
                            new AbsoluteSizeSpan(lResources.getDimensionPixelSize(R.dimen.fragment_shopping_list_portion_counter_text_size));

                    final SpannableStringBuilder lText = new SpannableStringBuilder("Zutaten für ");
                    final int lStart = lText.length();
                    lText.append(String.valueOf(portionCount));
                    final int lEnd = lText.length();
                    lText.append("\u00a0").append(portionUnit != null ? portionUnit : "");

                    lText.setSpan(lTextColor, lStart, lEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    lText.setSpan(lTextSize, lStart, lEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    portionCountView.setText(lText);
                } else {
                    final StringBuilder lText = new StringBuilder();
                    lText.append("Zutaten für ").append(portionCount).append("\u00a0").append(portionUnit != null ? portionUnit : "");
                    portionCountView.setText(lText);
                }
            }
        }

        /**
         * GONE removes the portion controls from the layout instead of only hiding them.
         */
        void setModifyElementsEnabled(final boolean pEnabled) {
            if (modifyContainer != null) {
                modifyContainer.setVisibility(pEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Wraps one inflated ingredient row. It is stored as the row's tag by setIngredientCount and
     * updated by setIngredient.
     */
    static class IngredientViewHolder {
        final TextView quantityView;
        final TextView labelView;
        final ImageView markerView;
        final View itemView;
        int position;

        IngredientViewHolder(final View pItemView) {
            itemView = pItemView;

            final View lQuantityView = itemView.findViewById(R.id.size);
            quantityView = lQuantityView instanceof TextView ? (TextView) lQuantityView : null;

            final View lLabelView = itemView.findViewById(R.id.label);
            labelView = lLabelView instanceof TextView ? (TextView) lLabelView : null;

            final View lMarkerView = itemView.findViewById(R.id.checkbox);
            markerView = lMarkerView instanceof ImageView ? (ImageView) lMarkerView : null;
        }

        /**
         * A state of 2 marks both the quantity and the label as selected. pIngredient must be
         * non-null whenever the row has a label view.
         */
        void update(final Ingredient pIngredient, final String pQuantity, final int pIndex, final int pState) {
            if (quantityView != null) {
                if (!TextUtils.equals(quantityView.getText(), pQuantity)) {
                    // Null clears the quantity only when it is not already empty. Other values are
                    // written only when they differ.
                    if (pQuantity == null && !TextUtils.isEmpty(quantityView.getText())) {
                        quantityView.setText(null);
                    } else {
                        quantityView.setText(pQuantity);
                    }
                }
                quantityView.setSelected(pState == 2);
            }

            if (labelView != null) {
                if (!TextUtils.equals(pIngredient.getName(), labelView.getText()))
                    labelView.setText(pIngredient.getName());
                labelView.setSelected(pState == 2);
            }

            // alternating row background
            final Drawable lBackground = itemView.getBackground();
            if (lBackground != null) {
                // The background level alternates with the index: row 0 gets level 0, row 3 gets
                // level 1.
                lBackground.setLevel(pIndex % 2);
            }
            // The marker's image level follows pState, except that a state of 1 leaves the
            // previous level in place.
            if (markerView != null && pState != 1) {
                markerView.setImageLevel(pState);
            }
        }
    }
}
