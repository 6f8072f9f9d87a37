/*
 * Represents one ingredient with an id, name, unit and sort position, created through the nested
 * Builder. Equality rests on the id alone and sorting on the position alone. A shopping-friendly
 * name comes from app config or is derived from the name itself.
 */
package de.evlator.data;

import android.text.TextUtils;

import de.evlator.model.AbstractAppConfig;

public class Ingredient implements Comparable<Ingredient> {

    public static final Ingredient[] EMPTY = new Ingredient[0];
    private final int aId;
    private String aName;
    private String aUnit;
    private int aOrder;


    private Ingredient(final int id) {
        aId = id;
    }

    public int getId() {
        return aId;
    }

    public String getName() {
        return aName;
    }

    public String getUnit() {
        return aUnit;
    }


    /*
     * Object
     */

    @Override
    public boolean equals(Object object) {
        // Only the id counts, so two ingredients with different names or units but the same id are
        // equal; hashCode returns the id to match.
        return this == object || object instanceof Ingredient && ((Ingredient) object).aId == aId;
    }

    @Override
    public int hashCode() {
        return aId;
    }


    public String getReweConformName() {
        String reweName = AbstractAppConfig.getReweConformNameForIngredientById(aId);
        // When config has no entry for this id, the name is cut before its first '(' and stripped
        // of surrounding whitespace, e.g. "Mehl (Type 405)" gives "Mehl"; a name without '(' is
        // used whole.
        if (TextUtils.isEmpty(reweName)) {
            int i = aName.indexOf('(');
            if (i < 0) reweName = aName;
            else reweName = aName.substring(0, i).strip();
        }
        return reweName;
    }


    /*
     * Comparable
     */

    @Override
    public int compareTo(Ingredient other) {
        final int myOrder = aOrder, otherOrder = other.aOrder;
        // Compares explicitly instead of subtracting, so extreme values can't overflow; order 1
        // against 3 gives -1, and equal orders give 0 whatever the ids.
        return myOrder == otherOrder ? 0 : (myOrder < otherOrder ? -1 : 1);
    }


    /*
     * Builder
     */

    public static class Builder {
        private int aId;
        private String aName;
        private String aUnit;
        private int aOrder;


        public Ingredient build() {
            // Id 0 marks an unset builder; the builder keeps its values after building until
            // clear().
            if (aId == 0) return null;
            final Ingredient ingredient = new Ingredient(aId);
            ingredient.aName = aName;
            ingredient.aUnit = aUnit;
            ingredient.aOrder = aOrder;
            return ingredient;
        }

        public Builder clear() {
            aId = 0;
            aName = null;
            aUnit = null;
            aOrder = 0;
            return this;
        }


        public Builder id(int id) {
            aId = id;
            return this;
        }

        public Builder name(String name) {
            aName = name;
            return this;
        }

        public Builder unit(String unit) {
            aUnit = unit;
            return this;
        }

        public Builder order(int order) {
            aOrder = order;
            return this;
        }
    }
}
