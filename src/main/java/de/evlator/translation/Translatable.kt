package de.evlator.translation

/**
 * A view whose text comes from a translation: a key (the name of a string resource) or a string
 * resource id. 0 stands for "no resource".
 */
interface Translatable {

    fun getTranslationKey(): String?

    fun setTranslationKey(value: String?)

    fun getTranslationRes(): Int

    fun setTranslationRes(value: Int)

    /**
     * Sets key and resource at once, so the text is looked up only once.
     */
    fun setTranslation(translationKey: String?, translationRes: Int)
}
