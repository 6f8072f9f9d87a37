/*
 * Models one recipe: scalar facts set through a builder, plus ingredients, ingredient groups and
 * preparation steps that are loaded lazily by DatabaseHelper on first access. Ingredient data
 * lives in parallel arrays indexed like aIngredients, and an optional packed list merges several
 * ingredient indices into one display row. Quantity getters either format one row directly or add
 * up the members of a packed row, optionally scaled from the recipe's own portion count to a
 * requested one. The static quantityToString turns a quantity type, a min/max pair, a text and a
 * unit into the displayed string.
 */
package de.evlator.data;

import android.content.Context;
import android.util.DisplayMetrics;

import de.evlator.util.DuplicateIntKeyIntMapList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Instances come only from Builder.build(), because the constructor is private; the id is final,
 * while the other fields are copied in once or filled later by same-package code.
 */
public class Recipe {
    public static final int NO_ID = -1;

    static final int QUANTITY_TYPE_TEXT = 0;
    static final int QUANTITY_TYPE_NUMBER = 1;
    static final int QUANTITY_TYPE_FLOAT = 2;
    static final int QUANTITY_TYPE_RANGE_NUMBER = 3;
    static final int QUANTITY_TYPE_RANGE_FLOAT = 4;

    /**
     * Shared zero-length array, so callers can return "no recipes" without allocating.
     */
    public static final Recipe[] EMPTY = new Recipe[0];

    /**
     * Formats with at most one fractional digit and German symbols, so the decimal separator is a
     * comma; the instance is static and shared by every call.
     */
    private static final DecimalFormat FLOAT_FORMAT = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.GERMAN));

    /**
     * Trailing zeros are dropped by the "#.#" pattern, e.g. 3.0 gives "3" and 2.5 gives "2,5"; the
     * replace turns any remaining '.' into ','.
     */
    static String formatFloat(final float pValue) {
        return FLOAT_FORMAT.format(pValue).replace('.', ',');
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface QuantityType {

    }

    /**
     * Mutable builder that can be reused. Setters return this for chaining, and clear() restores
     * the initial state, so one builder can produce several recipes in turn.
     */
    public static class Builder {
        private int aId;
        private String aName;
        private String aDescription;
        private int aCalories;
        private int aFat;
        private int aProtein;
        private int aCarbohydrates;
        private int aDuration;
        private int aRating;
        private int aRatingCount;
        private int aDifficultyId;
        private int aImageCount;
        private String aPortionUnit;
        /**
         * The portion count defaults to 1 here and in clear(), so an unset count never scales by a
         * factor based on zero portions.
         */
        private int aPortionCount = 1;
        private String mediaId;
        private String mediaPersonName;
        private String mediaAppName;
        private String mediaBaseUrl;
        private String mediaPartnerId;

        /**
         * Resets every field to its declared initial value; after this, build() returns null until
         * a non-zero id is set again.
         */
        public Builder clear() {
            aId = 0;
            aName = null;
            aDescription = null;
            aCalories = 0;
            aFat = 0;
            aProtein = 0;
            aCarbohydrates = 0;
            aDuration = 0;
            aRating = 0;
            aRatingCount = 0;
            aDifficultyId = 0;
            aImageCount = 0;
            aPortionUnit = null;
            aPortionCount = 1;
            mediaId = null;
            mediaPersonName = null;
            mediaAppName = null;
            mediaBaseUrl = null;
            mediaPartnerId = null;

            return this;
        }

        public Builder id(final int pId) {
            aId = pId;

            return this;
        }

        public Builder name(final String pName) {
            aName = pName;

            return this;
        }

        public Builder description(final String pDescription) {
            aDescription = pDescription;

            return this;
        }

        public Builder calories(final int pCalories) {
            aCalories = pCalories;

            return this;
        }

        public Builder fat(final int pFat) {
            aFat = pFat;

            return this;
        }

        public Builder protein(final int pProtein) {
            aProtein = pProtein;

            return this;
        }

        public Builder carbohydrates(final int pCarbohydrates) {
            aCarbohydrates = pCarbohydrates;

            return this;
        }

        public Builder duration(final int pDuration) {
            aDuration = pDuration;

            return this;
        }

        public Builder rating(final int pRating) {
            aRating = pRating;

            return this;
        }

        public Builder ratingCount(final int pRatingCount) {
            aRatingCount = pRatingCount;

            return this;
        }

        public Builder difficultyId(final int pDifficultyId) {
            aDifficultyId = pDifficultyId;

            return this;
        }

        public Builder imageCount(final int pImageCount) {
            aImageCount = pImageCount;

            return this;
        }

        public Builder portionUnit(final String pPortionUnit) {
            aPortionUnit = pPortionUnit;

            return this;
        }

        public Builder portionCount(final int pPortionCount) {
            aPortionCount = pPortionCount;

            return this;
        }

        public Builder mediaId(final String pMediaId) {
            mediaId = pMediaId;

            return this;
        }

        public Builder mediaPersonName(final String pMediaPersonName) {
            mediaPersonName = pMediaPersonName;

            return this;
        }

        public Builder mediaAppName(final String pMediaAppName) {
            mediaAppName = pMediaAppName;

            return this;
        }

        public Builder mediaBaseUrl(final String pMediaBaseUrl) {
            mediaBaseUrl = pMediaBaseUrl;

            return this;
        }

        public Builder mediaPartnerId(final String pMediaPartnerId) {
            mediaPartnerId = pMediaPartnerId;

            return this;
        }

        /**
         * Copies the builder's fields into a new Recipe. Ingredient, group and step arrays and the
         * personal rating are not set here and are loaded lazily later.
         */
        public Recipe build() {
            // An id of 0 means no id was set, so the builder yields null instead of a recipe.
            if (aId == 0) {
                return null;
            }

            final Recipe recipe = new Recipe(aId);

            recipe.aName = aName;
            recipe.aDescription = aDescription;
            recipe.aCalories = aCalories;
            recipe.aFat = aFat;
            recipe.aProtein = aProtein;
            recipe.aCarbohydrates = aCarbohydrates;
            recipe.aDuration = aDuration;
            recipe.aRating = aRating;
            recipe.aRatingCount = aRatingCount;
            recipe.aDifficultyId = aDifficultyId;
            recipe.aImageCount = aImageCount;
            recipe.aPortionUnit = aPortionUnit;
            recipe.aPortionCount = aPortionCount;
            recipe.mediaId = mediaId;
            recipe.mediaPersonName = mediaPersonName;
            recipe.mediaAppName = mediaAppName;
            recipe.mediaBaseUrl = mediaBaseUrl;
            recipe.mediaPartnerId = mediaPartnerId;

            return recipe;
        }
    }

    /**
     * Package-visible so that DatabaseHelper can use it as the key when filling the lazy arrays.
     */
    final int aId;

    private String aName;
    private String aDescription;
    private int aCalories;
    private int aFat;
    private int aProtein;
    private int aCarbohydrates;
    private int aDuration;
    int aRating;
    int aRatingCount;
    private int aDifficultyId;
    /**
     * -2 marks "not loaded yet" for getPersonalRating(); any other value is treated as the cached
     * result.
     */
    int aPersonalRating = -2;
    private int aImageCount;

    /**
     * The number of portions that the stored quantities refer to; the scaling factor in the
     * portion-aware getters is requestedCount / aPortionCount.
     */
    int aPortionCount = 1;
    private String aPortionUnit;

    private String mediaId;
    private String mediaPersonName;
    private String mediaAppName;
    private String mediaBaseUrl;
    private String mediaPartnerId;

    /**
     * Start index in aIngredients of each ingredient group. A group ends where the next group
     * starts, or at aIngredients.length for the last group, so the values are expected to be
     * ascending.
     */
    int[] aQuantityGroupPositions;
    String[] aQuantityGroupNames;

    /**
     * aIngredients and the aQuantity* arrays below are parallel: entry i of each describes the
     * same ingredient row.
     */
    Ingredient[] aIngredients;
    int[] aQuantityTypes;
    /**
     * aQuantityMin and aQuantityMax may be null, and the unpacked getters then read the value as
     * 0; for single values, only the min entry is used.
     */
    float[] aQuantityMin;
    float[] aQuantityMax;
    /**
     * Text used for QUANTITY_TYPE_TEXT rows; may be null as a whole, which the unpacked getters
     * treat as no text.
     */
    String[] aQuantityTexts;
    /**
     * Optional merge table. Packed row p holds sizeAt(p) ingredient indices, read with valueAt(p,
     * i), or with valueAt(p) for the first member. When it is null, packed indices equal plain
     * ingredient indices.
     */
    DuplicateIntKeyIntMapList aIngredientsPacked;

    String[] aPreparationSteps;

    private Recipe(final int pId) {
        super();

        aId = pId;
    }

    public int getId() {
        return aId;
    }

    public String getName() {
        return aName;
    }

    public String getDescription() {
        return aDescription;
    }

    public int getCalories() {
        return aCalories;
    }

    public int getFat() {
        return aFat;
    }

    public int getProtein() {
        return aProtein;
    }

    public int getCarbohydrates() {
        return aCarbohydrates;
    }

    public int getDuration() {
        return aDuration;
    }

    public int getImageCount() {
        return aImageCount;
    }

    /**
     * Returns the URL of the first image, or of the placeholder when the recipe has no images.
     */
    public String getImage(Context pContext) {
        return getImage(pContext, 0);
    }

    /**
     * Builds the URL from the image server base, the shorter screen side in pixels, and the file
     * name. Example: id 42, a 1080x1920 display and image 0 give base + "1080/42_1.webp", because
     * file numbers start at 1.
     */
    public String getImage(Context pContext, int pImageNumber) {
        final DisplayMetrics displayMetrics = pContext.getResources().getDisplayMetrics();

        if (pImageNumber < aImageCount) {
            return SessionData.getImageServerUrl() + Integer.toString(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)) + '/' + aId + '_' + (pImageNumber + 1) + ".webp";
        } else {
            // Any image number at or beyond aImageCount maps to the shared dummy.webp at the same
            // size.
            return SessionData.getImageServerUrl() + Integer.toString(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)) + '/' + "dummy.webp";
        }
    }

    public int getRating() {
        return aRating;
    }

    /**
     * Fetches the rating from the database on the first call and caches it in aPersonalRating. If
     * the database returns -2, the value stays uncached and is fetched again on the next call.
     */
    public int getPersonalRating() {
        if (aPersonalRating == -2) {
            aPersonalRating = DatabaseHelper.getInstance().getPersonalRecipeRating(aId);
        }

        return aPersonalRating;
    }

    public int getRatingCount() {
        return aRatingCount;
    }

    /**
     * Group positions and names are filled together by fillRecipeIngredientGroups, so checking
     * either array for null triggers the same load.
     */
    public int getIngredientGroupCount() {
        if (aQuantityGroupPositions == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        return aQuantityGroupPositions.length;
    }

    public String getIngredientGroup(final int pIndex) {
        if (aQuantityGroupNames == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        return aQuantityGroupNames[pIndex];
    }

    public int getIngredientCount() {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        return aIngredients.length;
    }

    /**
     * Number of display rows: packed rows when a packed table exists, otherwise one row per
     * ingredient.
     */
    public int getIngredientPackedCount() {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        return aIngredientsPacked == null ? aIngredients.length : aIngredientsPacked.size();
    }

    /**
     * Loads both ingredients and groups because the size of the last group depends on
     * aIngredients.length.
     */
    public int getIngredientCountByGroup(final int pIndex) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        if (aQuantityGroupPositions == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        final int start = aQuantityGroupPositions[pIndex];
        // Example: positions {0, 3, 5} with 7 ingredients give group 1 a size of 5-3 = 2, and
        // group 2, the last one, a size of 7-5 = 2.
        final int end = pIndex + 1 == aQuantityGroupPositions.length ? aIngredients.length : aQuantityGroupPositions[pIndex + 1];

        return end - start;
    }

    /**
     * Formats one ingredient at the recipe's own portion count, without the space between amount
     * and unit.
     */
    public String getIngredientQuantity(final int pIndex) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        return quantityToString(aQuantityTypes[pIndex], aQuantityMin == null ? 0 : aQuantityMin[pIndex], aQuantityMax == null ? 0 : aQuantityMax[pIndex], aQuantityTexts == null ? null : aQuantityTexts[pIndex], aIngredients[pIndex].getUnit(), false);
    }

    /**
     * Sums the quantities of all ingredients merged into one packed row at the recipe's own
     * portion count, and formats the result with the unit of the row's first member.
     */
    public String getIngredientPackedQuantity(final int pPackedIndex) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        // Without a packed table the packed index is a plain ingredient index.
        if (aIngredientsPacked == null) {
            return getIngredientQuantity(pPackedIndex);
        }

        // A row with one member needs no summing, so it is formatted like an unpacked ingredient,
        // including its text.
        if (aIngredientsPacked.sizeAt(pPackedIndex) == 1) {
            return getIngredientQuantity(aIngredientsPacked.valueAt(pPackedIndex));
        }

        // -1 matches no quantity type, so the first summed member falls into the default branches
        // below, which set the running totals instead of adding to them.
        int quantityType = -1;
        float minQuantity = 0;
        float maxQuantity = 0;
        int index = -1;
        String unit = null;

        // Walks the members from last to first. The unit is overwritten on every step, so the unit
        // of member 0 ends up in the result.
        for (int i = aIngredientsPacked.sizeAt(pPackedIndex) - 1; i >= 0; i--) {
            index = aIngredientsPacked.valueAt(pPackedIndex, i);
            unit = aIngredients[index].getUnit();

            // The current member's type is combined with the running type. A float member turns an
            // integer total into a float total, and a range member turns a single total into a
            // range. Text members match no case, so they add nothing.
            switch (aQuantityTypes[index]) {
                // Integer members are rounded up before they are added. Against a range total, the
                // single value is added to both bounds.
                case QUANTITY_TYPE_NUMBER:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                        case QUANTITY_TYPE_FLOAT:
                            minQuantity += (int) Math.ceil(aQuantityMin[index]);
                            break;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += (int) Math.ceil(aQuantityMin[index]);
                            maxQuantity += (int) Math.ceil(aQuantityMin[index]);
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_NUMBER;
                            minQuantity = (int) Math.ceil(aQuantityMin[index]);
                            continue;
                    }

                    break;

                case QUANTITY_TYPE_FLOAT:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                            // An integer total becomes a float total; the case below then adds the
                            // member's exact value.
                            quantityType = QUANTITY_TYPE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_FLOAT:
                            minQuantity += aQuantityMin[index];
                            break;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += aQuantityMin[index];
                            maxQuantity += aQuantityMin[index];
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_FLOAT;
                            minQuantity = aQuantityMin[index];
                            continue;
                    }

                    break;

                case QUANTITY_TYPE_RANGE_NUMBER:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_NUMBER;
                            // A range member on top of a single total: the old total becomes the
                            // base of both bounds. Example: total 2, member range 1..3 gives 3..5.
                            maxQuantity = minQuantity + (int) Math.ceil(aQuantityMax[index]);
                            minQuantity = (int) Math.ceil(aQuantityMin[index]) + minQuantity;
                            continue;

                        case QUANTITY_TYPE_FLOAT:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            maxQuantity = minQuantity + (int) Math.ceil(aQuantityMax[index]);
                            minQuantity = (int) Math.ceil(aQuantityMin[index]) + minQuantity;
                            continue;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += (int) Math.ceil(aQuantityMin[index]);
                            maxQuantity += (int) Math.ceil(aQuantityMax[index]);
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_RANGE_NUMBER;
                            minQuantity = (int) Math.ceil(aQuantityMin[index]);
                            maxQuantity = (int) Math.ceil(aQuantityMax[index]);
                            continue;
                    }

                    break;

                // Float ranges are added without rounding; a single or integer-range total becomes
                // a float range.
                case QUANTITY_TYPE_RANGE_FLOAT:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                        case QUANTITY_TYPE_FLOAT:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            maxQuantity = minQuantity + aQuantityMax[index];
                            minQuantity = aQuantityMin[index] + minQuantity;
                            continue;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += aQuantityMin[index];
                            maxQuantity += aQuantityMax[index];
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            minQuantity = aQuantityMin[index];
                            maxQuantity = aQuantityMax[index];
                            continue;
                    }

                    break;
            }
        }

        // If every member was text, quantityType is still -1 and quantityToString returns null.
        return quantityToString(quantityType, minQuantity, maxQuantity, null, unit, false);
    }

    /**
     * Scales one ingredient from aPortionCount to pPortionCount. When the boolean flag is true, a
     * space is put between amount and unit, and the scaling path is taken even at an unchanged
     * portion count (factor 1).
     */
    public String getIngredientQuantity(final int pIndex, final int pPortionCount, final boolean pForRewe) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        // Only the unscaled, unspaced case can reuse the plain getter.
        if (pPortionCount == aPortionCount && !pForRewe) {
            return getIngredientQuantity(pIndex);
        }

        // Float division keeps fractions. Example: a recipe for 4 shown for 6 gives a factor of
        // 1.5, so a min of 3 becomes 4.5, which an integer type displays as 5.
        final float factor = (float) pPortionCount / aPortionCount;

        return quantityToString(aQuantityTypes[pIndex], aQuantityMin == null ? 0 : aQuantityMin[pIndex] * factor, aQuantityMax == null ? 0 : aQuantityMax[pIndex] * factor, aQuantityTexts == null ? null : aQuantityTexts[pIndex], aIngredients[pIndex].getUnit(), pForRewe);
    }

    public String getIngredientQuantity(final int pIndex, final int pPortionCount) {
        return getIngredientQuantity(pIndex, pPortionCount, false);
    }

    /**
     * Same as the scaled getter, but with the spacing flag set.
     */
    public String getIngredientQuantityForRewe(final int pIndex, final int pPortionCount) {
        return getIngredientQuantity(pIndex, pPortionCount, true);
    }

    /**
     * Portion-scaled version of the packed-row sum. Each member is scaled before it is rounded,
     * and the rules for combining types are the same as in the unscaled sum.
     */
    public String getIngredientPackedQuantity(final int pPackedIndex, final int pPortionCount) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        if (aIngredientsPacked == null) {
            return getIngredientQuantity(pPackedIndex, pPortionCount);
        }

        // At the recipe's own portion count the unscaled packed sum is used, which gives the same
        // result as a factor of 1.
        if (pPortionCount == aPortionCount) {
            return getIngredientPackedQuantity(pPackedIndex);
        }

        // A single-member row is scaled through the unpacked path, so a text member still shows
        // its text.
        if (aIngredientsPacked.sizeAt(pPackedIndex) == 1) {
            return getIngredientQuantity(aIngredientsPacked.valueAt(pPackedIndex), pPortionCount);
        }

        final float factor = (float) pPortionCount / aPortionCount;
        int quantityType = -1;
        float minQuantity = 0;
        float maxQuantity = 0;
        int index = -1;
        String unit = null;

        for (int i = aIngredientsPacked.sizeAt(pPackedIndex) - 1; i >= 0; i--) {
            index = aIngredientsPacked.valueAt(pPackedIndex, i);
            unit = aIngredients[index].getUnit();

            switch (aQuantityTypes[index]) {
                case QUANTITY_TYPE_NUMBER:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                        case QUANTITY_TYPE_FLOAT:
                            // Rounding happens per member after scaling. Example: factor 1.5 with
                            // two integer members of 1 gives ceil(1.5)+ceil(1.5) = 4, not ceil(3)
                            // = 3.
                            minQuantity += (int) Math.ceil(aQuantityMin[index] * factor);
                            break;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += (int) Math.ceil(aQuantityMin[index] * factor);
                            maxQuantity += (int) Math.ceil(aQuantityMin[index] * factor);
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_NUMBER;
                            minQuantity = (int) Math.ceil(aQuantityMin[index] * factor);
                            continue;
                    }

                    break;

                case QUANTITY_TYPE_FLOAT:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                            quantityType = QUANTITY_TYPE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_FLOAT:
                            minQuantity += aQuantityMin[index] * factor;
                            break;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += aQuantityMin[index] * factor;
                            maxQuantity += aQuantityMin[index] * factor;
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_FLOAT;
                            minQuantity = aQuantityMin[index] * factor;
                            continue;
                    }

                    break;

                case QUANTITY_TYPE_RANGE_NUMBER:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_NUMBER;
                            maxQuantity = minQuantity + (int) Math.ceil(aQuantityMax[index] * factor);
                            minQuantity = (int) Math.ceil(aQuantityMin[index] * factor) + minQuantity;
                            continue;

                        case QUANTITY_TYPE_FLOAT:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            maxQuantity = minQuantity + (int) Math.ceil(aQuantityMax[index] * factor);
                            minQuantity = (int) Math.ceil(aQuantityMin[index] * factor) + minQuantity;

                            continue;
                        case QUANTITY_TYPE_RANGE_NUMBER:
                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += (int) Math.ceil(aQuantityMin[index] * factor);
                            maxQuantity += (int) Math.ceil(aQuantityMax[index] * factor);
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_RANGE_NUMBER;
                            minQuantity = (int) Math.ceil(aQuantityMin[index] * factor);
                            maxQuantity = (int) Math.ceil(aQuantityMax[index] * factor);
                            continue;
                    }

                    break;

                case QUANTITY_TYPE_RANGE_FLOAT:
                    switch (quantityType) {
                        case QUANTITY_TYPE_NUMBER:
                        case QUANTITY_TYPE_FLOAT:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            maxQuantity = minQuantity + aQuantityMax[index] * factor;
                            minQuantity = aQuantityMin[index] * factor + minQuantity;
                            continue;

                        case QUANTITY_TYPE_RANGE_NUMBER:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            //$FALL-THROUGH$

                        case QUANTITY_TYPE_RANGE_FLOAT:
                            minQuantity += aQuantityMin[index] * factor;
                            maxQuantity += aQuantityMax[index] * factor;
                            break;

                        default:
                            quantityType = QUANTITY_TYPE_RANGE_FLOAT;
                            minQuantity = aQuantityMin[index] * factor;
                            maxQuantity = aQuantityMax[index] * factor;
                            continue;
                    }

                    break;
            }
        }

        return quantityToString(quantityType, minQuantity, maxQuantity, null, unit, false);
    }

    /**
     * Maps a position inside a group to the global ingredient index by adding the group's start
     * position; the ingredient arrays themselves are loaded by getIngredientQuantity.
     */
    public String getIngredientQuantityByGroup(int pGroupIndex, int pIndex) {
        if (aQuantityGroupPositions == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        return getIngredientQuantity(aQuantityGroupPositions[pGroupIndex] + pIndex);
    }

    /**
     * At an unchanged portion count, the plain getter is used; otherwise the scaled getter without
     * the spacing flag.
     */
    public String getIngredientQuantityByGroup(int pGroupIndex, int pIndex, final int pPortionCount) {
        if (aQuantityGroupPositions == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        if (pPortionCount == aPortionCount) {
            return getIngredientQuantity(aQuantityGroupPositions[pGroupIndex] + pIndex);
        }

        return getIngredientQuantity(aQuantityGroupPositions[pGroupIndex] + pIndex, pPortionCount);
    }

    /**
     * Turns a typed quantity into display text. The boolean flag only adds one space before the
     * unit. Example: integer type, min 2.3 and unit "g" give "3g", or "3 g" with the flag.
     */
    static String quantityToString(int pType, float pMin, float pMax, String pText, String pUnit, final boolean pForRewe) {
        switch (pType) {
            // For text quantities, a null text returns just the unit, and a null unit returns just
            // the text; both null gives null.
            case QUANTITY_TYPE_TEXT:
                if (pText == null) {
                    return pUnit;
                } else {
                    if (pUnit == null) {
                        return pText;
                    } else {
                        return pText + (pForRewe ? " " : "") + pUnit;
                    }
                }

            case QUANTITY_TYPE_NUMBER:
                // A zero integer amount is not printed, so only the unit is returned, which may be
                // null.
                if (pMin == 0) {
                    return pUnit;
                } else {
                    if (pUnit == null) {
                        // Integer amounts are always rounded up, e.g. 2.1 shows as 3.
                        return Integer.toString((int) Math.ceil(pMin));
                    } else {
                        return Integer.toString((int) Math.ceil(pMin)) + (pForRewe ? " " : "") + pUnit;
                    }
                }

            // Float amounts are shown with one decimal and a comma, with no rounding up, e.g. 0.5
            // shows as "0,5".
            case QUANTITY_TYPE_FLOAT:
                if (pUnit == null) {
                    return formatFloat(pMin);
                } else {
                    return formatFloat(pMin) + (pForRewe ? " " : "") + pUnit;
                }

            // Both bounds are rounded up. Example: 1 and 2.5 give "1-3".
            case QUANTITY_TYPE_RANGE_NUMBER:
                if (pUnit == null) {
                    return Integer.toString((int) Math.ceil(pMin)) + '-' + Integer.toString((int) Math.ceil(pMax));
                } else {
                    return Integer.toString((int) Math.ceil(pMin)) + '-' + Integer.toString((int) Math.ceil(pMax)) + (pForRewe ? " " : "") + pUnit;
                }

            case QUANTITY_TYPE_RANGE_FLOAT:
                if (pUnit == null) {
                    return formatFloat(pMin) + '-' + formatFloat(pMax);
                } else {
                    return formatFloat(pMin) + '-' + formatFloat(pMax) + (pForRewe ? " " : "") + pUnit;
                }

            // Unknown types, including the -1 left by an all-text packed sum, yield null.
            default:
                return null;
        }
    }

    public Ingredient getIngredient(int pIndex) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        return aIngredients[pIndex];
    }

    /**
     * Returns the first member of a packed row as the row's representative ingredient.
     */
    public Ingredient getIngredientPacked(int pPackedIndex) {
        if (aIngredients == null) {
            DatabaseHelper.getInstance().fillRecipeIngredients(this);
        }

        if (aIngredientsPacked == null) {
            return getIngredient(pPackedIndex);
        }

        return getIngredient(aIngredientsPacked.valueAt(pPackedIndex));
    }

    /**
     * Loads the group positions, then offsets pIndex by the group's start position to reach the
     * global ingredient index.
     */
    public Ingredient getIngredientByGroup(int pGroupIndex, int pIndex) {
        if (aQuantityGroupPositions == null) {
            DatabaseHelper.getInstance().fillRecipeIngredientGroups(this);
        }

        return getIngredient(aQuantityGroupPositions[pGroupIndex] + pIndex);
    }

    /**
     * Preparation steps are loaded by the database helper on first access and then read from the
     * cached array.
     */
    public int getPreparationStepCount() {
        if (aPreparationSteps == null) {
            DatabaseHelper.getInstance().fillRecipePreparationSteps(this);
        }

        return aPreparationSteps.length;
    }

    public String getPreparationStep(int pIndex) {
        if (aPreparationSteps == null) {
            DatabaseHelper.getInstance().fillRecipePreparationSteps(this);
        }

        return aPreparationSteps[pIndex];
    }

    public int getDifficultyId() {
        return aDifficultyId;
    }

    /**
     * Resolves the difficulty name through the database on every call. An id of 0 means no
     * difficulty is set, and an unknown id also yields null.
     */
    public String getDifficulty() {
        if (aDifficultyId == 0) {
            return null;
        } else {
            final Difficulty difficulty = DatabaseHelper.getInstance().getDifficulty(aDifficultyId);

            return difficulty != null ? difficulty.getName() : null;
        }
    }

    /**
     * Counts only the positive values. The label and value getters below index into that same
     * filtered sequence: calories, carbohydrates, fat, protein.
     */
    public int getNutritionalValueCount() {
        return (aCalories > 0 ? 1 : 0) + (aCarbohydrates > 0 ? 1 : 0) + (aFat > 0 ? 1 : 0) + (aProtein > 0 ? 1 : 0);
    }

    /**
     * Skips zero values while stepping the index down. Example: calories 0, carbohydrates 30, fat
     * 10 and protein 0 give index 0 the carbohydrate label and index 1 the fat label.
     */
    public String getNutritionalValueLabel(int pIndex) {
        if (aCalories > 0) {
            if (pIndex == 0) {
                return "kcal";
            } else {
                pIndex--;
            }
        }

        if (aCarbohydrates > 0) {
            if (pIndex == 0) {
                return "Kohlenhydrate";
            } else {
                pIndex--;
            }
        }

        if (aFat > 0) {
            if (pIndex == 0) {
                return "Fett";
            } else {
                pIndex--;
            }
        }

        if (aProtein > 0) {
            if (pIndex == 0) {
                return "Eiwei\u00df";
            }
        }

        // Reached when pIndex is at or beyond getNutritionalValueCount(), or is negative.
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Uses the same skipping order as getNutritionalValueLabel, so the same index yields a
     * matching label and value.
     */
    public int getNutritionalValue(int pIndex) {
        if (aCalories > 0) {
            if (pIndex == 0) {
                return aCalories;
            } else {
                pIndex--;
            }
        }

        if (aCarbohydrates > 0) {
            if (pIndex == 0) {
                return aCarbohydrates;
            } else {
                pIndex--;
            }
        }

        if (aFat > 0) {
            if (pIndex == 0) {
                return aFat;
            } else {
                pIndex--;
            }
        }

        if (aProtein > 0) {
            if (pIndex == 0) {
                return aProtein;
            }
        }

        throw new ArrayIndexOutOfBoundsException();
    }

    public int getPortionCount() {
        return aPortionCount;
    }

    /**
     * Exactly 1 selects the singular form and any other count the plural. A missing unit falls
     * back to "Portion" before UnitHelper converts it.
     */
    public String getPortionUnit(final int pPortionCount) {
        if (pPortionCount == 1) {
            return UnitHelper.getPortionUnitToSingular(aPortionUnit != null ? aPortionUnit : "Portion");
        } else {
            return UnitHelper.getPortionUnitToPlural(aPortionUnit != null ? aPortionUnit : "Portion");
        }
    }

    public String getMediaId() {
        return mediaId;
    }

}
