/*
 * Shows the whole shopping list as a single card titled "A-Z". The card lists every summary
 * ingredient from ShoppingListVault with its quantity and mark state, and hides the portion
 * controls. Tapping an ingredient toggles its mark. The base adapter's vault observer then rebinds
 * the card.
 */
package de.evlator.model;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.evlator.data.ShoppingListVault;
import de.evlator.rezeptebase.R;

public class ShoppingListIngredientRecyclerAdapter extends ShoppingListBaseRecyclerAdapter {

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup pParent, final int pViewType) {
        final LayoutInflater lInflater = LayoutInflater.from(pParent.getContext());
        return new ViewHolder(lInflater.inflate(R.layout.shopping_list_recipe_item, pParent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder pHolder, final int pPosition) {
        super.onBindViewHolder(pHolder, pPosition);
        pHolder.setTitle("A-Z");
        pHolder.setModifyElementsEnabled(false);
        // The count is read from the vault on every bind, and setIngredientCount adjusts the table
        // to it before the rows are filled.
        final int lCount = ShoppingListVault.getSummaryIngredientCount();
        if (pHolder.setIngredientCount(lCount)) {
            for (int lIndex = 0; lIndex < lCount; lIndex++) {
                pHolder.setIngredient(
                        ShoppingListVault.getSummaryIngredient(lIndex),
                        ShoppingListVault.getSummaryIngredientQuantity(lIndex),
                        lIndex,
                        ShoppingListVault.getSummaryIngredientMarkState(lIndex));
            }
        }
    }

    @Override
    protected void onIngredientClicked(final ViewHolder pHolder, final int pAdapterPosition, final int pIndex) {
        // Toggles the mark: state 2 becomes unmarked, and any other state becomes marked. pIndex
        // is the table child index, which matches the summary index because rows are filled in
        // order from 0.
        final boolean lMarked = ShoppingListVault.getSummaryIngredientMarkState(pIndex) != 2;
        ShoppingListVault.setSummaryIngredientMark(pIndex, lMarked);
    }

    @Override
    public int getItemCount() {
        // One card whenever there is at least one ingredient; otherwise the list is empty.
        return ShoppingListVault.getSummaryIngredientCount() > 0
                ? 1
                : 0;
    }
}
