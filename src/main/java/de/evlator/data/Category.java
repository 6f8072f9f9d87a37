/*
 * Holds one category's id, name, colour and icon path, which are set only through the nested
 * Builder. The builder keeps its values after build(), so clear() must be called before describing
 * a different category. build() returns null while the id is 0.
 */
package de.evlator.data;

import android.content.Context;

@SuppressWarnings("unused")
public class Category {

    public static final Category[] EMPTY = new Category[0];
    private final int aId;
    private String aName;
    private int aColor;
    private String aIcon;


    private Category(final int id) {
        aId = id;
    }


    public int getId() {
        return aId;
    }

    public String getName() {
        return aName;
    }

    public int getColor() {
        return aColor;
    }

    /**
     * Concatenates the session's image server URL and the stored icon path as plain strings,
     * adding no separator; a category without an icon yields null.
     */
    public String getIcon(Context context) {
        return aIcon != null ? SessionData.getImageServerUrl() + aIcon : null;
    }


    /*
     * Builder
     */

    public static class Builder {
        private int aId;
        private String aName;
        private int aColor;
        private String aIcon;


        public Builder clear() {
            aId = 0;
            aName = null;
            aColor = 0;
            aIcon = null;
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

        public Builder color(int color) {
            aColor = color;
            return this;
        }

        public Builder icon(String icon) {
            aIcon = icon;
            return this;
        }


        public Category build() {
            if (aId == 0) return null;
            final Category category = new Category(aId);
            category.aName = aName;
            category.aColor = aColor;
            category.aIcon = aIcon;
            return category;
        }
    }
}
