package de.evlator.data;

/**
 * Rezept des Tages.
 */
public class RecipeOfTheDay {
    
    /**
     * Shared zero-length array used instead of null, so callers need no null check.
     */
    public static final RecipeOfTheDay[] EMPTY = new RecipeOfTheDay[0];
    
    /** Rezept-ID */
    public final int recipeId;
    
    /** Datum */
    public final int date;
    
    /**
     * Konstruktor
     * 
     * @param recipeId Rezept-ID
     * @param date Datum
     */
    RecipeOfTheDay(final int recipeId, final int date) {
        super();
        this.recipeId = recipeId;
        this.date = date;
    }
    
}
