/*
 * Holds a difficulty level's id with a long and a short name, built through the nested Builder,
 * whose build() returns null for id 0 and which keeps its values until clear().
 */
package de.evlator.data;

@SuppressWarnings("unused")
public class Difficulty {

    public static final Difficulty[] EMPTY = new Difficulty[0];
    private final int aId;
    private String aName;
    private String aShortName;


    private Difficulty(final int id) {
        aId = id;
    }

    public int getId() {
        return aId;
    }

    /**
     * Each name falls back to the other, so setting just one serves both getters; the result is
     * null only when neither was set.
     */
    public String getName() {
        return aName != null ? aName : aShortName;
    }

    public String getShortName() {
        return aShortName != null ? aShortName : aName;
    }


    /*
     * Builder
     */

    public static class Builder {
        private int aId;
        private String aName;
        private String aShortName;


        public Builder clear() {
            aId = 0;
            aName = null;
            aShortName = null;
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

        public Builder shortName(String name) {
            aShortName = name;
            return this;
        }


        public Difficulty build() {
            // Id 0 marks an unset builder, so no Difficulty is made from it.
            if (aId == 0) return null;
            final Difficulty difficulty = new Difficulty(aId);
            difficulty.aName = aName;
            difficulty.aShortName = aShortName;
            return difficulty;
        }
    }
}
