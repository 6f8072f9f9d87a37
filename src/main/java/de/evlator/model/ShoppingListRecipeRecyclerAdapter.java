/*
 * Binds each recipe kept in ShoppingListVault to a shopping-list row, showing its title, portion
 * count and unit, and each packed ingredient with its quantity scaled to the portion count and a
 * mark state. Adapter positions are used directly as vault indexes, and item ids are the vault's
 * recipe ids. Clicks reported by the base adapter write back into the vault: an ingredient click
 * flips its mark, the portion buttons clamp and persist a new count, and remove deletes the
 * recipe.
 */
package de.evlator.model;

import androidx.annotation.NonNull;

import de.evlator.data.Ingredient;
import de.evlator.data.Recipe;
import de.evlator.data.ShoppingListVault;

public class ShoppingListRecipeRecyclerAdapter extends ShoppingListBaseRecyclerAdapter {

    public ShoppingListRecipeRecyclerAdapter() {
        // Stable ids hold because getItemId returns the vault's recipe id for each position.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final Recipe recipe = ShoppingListVault.getRecipe(position);
        holder.setTitle(recipe.getName());
        holder.setModifyElementsEnabled(true);

        holder.setPortionCount(ShoppingListVault.getRecipePortions(position));
        // The unit is looked up after setPortionCount, so holder.portionCount already holds the
        // vault's count for this recipe.
        holder.setPortionUnit(recipe.getPortionUnit(holder.portionCount));

        // Ingredient rows are filled only when setIngredientCount returns true; each row gets its
        // quantity for the current portion count and a mark state of 2 when the vault marks that
        // ingredient for this recipe, otherwise 0.
        if (holder.setIngredientCount(recipe.getIngredientPackedCount())) {
            final int count = recipe.getIngredientPackedCount();
            for (int i = 0; i < count; i++) {
                final Ingredient ingredient = recipe.getIngredientPacked(i);

                holder.setIngredient(ingredient,
                        recipe.getIngredientPackedQuantity(i, holder.portionCount),
                        i,
                        ShoppingListVault.getRecipeIngredientMark(position, ingredient.getId()) ? 2 : 0
                );
            }
        }
    }

    @Override
    protected void onIngredientClicked(@NonNull ViewHolder holder, int recipeIndex, int ingredientIndex) {
        final Recipe recipe = ShoppingListVault.getRecipe(recipeIndex);
        final Ingredient ingredient = recipe.getIngredientPacked(ingredientIndex);
        // The mark is keyed by the ingredient's id, not by its index in the packed list, so the
        // index is first resolved to an ingredient.
        ShoppingListVault.setRecipeIngredientMark(recipeIndex, ingredient.getId(), !ShoppingListVault.getRecipeIngredientMark(recipeIndex, ingredient.getId()));
    }

    @Override
    protected void onModifyPortionCountClicked(@NonNull ViewHolder holder, int position, int count) {
        // count arrives as a delta, is added to the current portion count and is clamped to 1..30;
        // for example 30 + 1 stays 30 and 1 - 1 stays 1, and then nothing below runs.
        count = Math.max(1, Math.min(30, holder.portionCount + count));
        if (holder.portionCount != count) {
            holder.setPortionCount(count);

            final Recipe recipe = ShoppingListVault.getRecipe(position);
            holder.setPortionUnit(recipe.getPortionUnit(count));

            // Persisted by recipe id rather than by position.
            ShoppingListVault.setRecipePortions(holder.itemView.getContext(), recipe.getId(), count);

            // Redraws every ingredient quantity for the new count, the same way onBindViewHolder
            // does.
            if (holder.setIngredientCount(recipe.getIngredientPackedCount())) {
                final int cnt = recipe.getIngredientPackedCount();
                for (int i = 0; i < cnt; i++) {
                    final Ingredient ingredient = recipe.getIngredientPacked(i);

                    holder.setIngredient(ingredient,
                            recipe.getIngredientPackedQuantity(i, holder.portionCount),
                            i,
                            ShoppingListVault.getRecipeIngredientMark(position, ingredient.getId()) ? 2 : 0
                    );
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return ShoppingListVault.getRecipeCount();
    }

    @Override
    public long getItemId(int position) {
        return ShoppingListVault.getRecipeId(position);
    }

    @Override
    protected void onRemoveRecipeClicked(@NonNull ViewHolder holder, int position) {
        // The position is turned into a recipe id first, because removal works by id.
        ShoppingListVault.removeRecipe(holder.itemView.getContext(), ShoppingListVault.getRecipeId(position));
    }
}
