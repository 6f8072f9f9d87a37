/*
 * Builds a PDF of a recipe and then either hands it to the print service or writes it to a file
 * and shares it. createPdfFromRecipe starts an ImageHandler that loads the recipe image with
 * Picasso. Its callbacks call buildPdf, which draws the title, image and ingredient heading.
 * buildPdf then calls buildLayout, which places ingredient tables, nutrients and preparation steps
 * page by page. The imageHandler field makes sure only one image load is pending at a time. A
 * DocumentConfig holds one build's pages and completion flags, and each PageValues keeps a
 * separate vertical cursor for the left and right columns. Each page must be finished before the
 * next one starts, and the last page must be finished before the document is printed or written.
 */
package de.evlator.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.DynamicLayout
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import de.lorvanix.eatclub.R
import de.evlator.data.Recipe
import de.evlator.rezepte.AbstractCoreActivity
import de.evlator.rezepte.ContextProvider
import de.evlator.util.Log
import de.evlator.widget.TextView
import de.evlator.widget.util.TypefaceUtil
import java.io.File
import java.io.FileOutputStream

object PdfHelper {

    private const val TAG = "PdfHelper"

    /**
     * Starts a PDF build unless one for a recipe with the same id is already waiting for its
     * image. A pending handler for a different recipe is cancelled and replaced. While a same-id
     * handler is pending, this call changes nothing, so the container and show values passed here
     * are not used.
     */
    @JvmStatic fun createPdfFromRecipe(recipe: Recipe, container: ViewGroup?, show: Boolean) {
        var hdlr = imageHandler
        // This equals is the overload that takes a Recipe and compares ids, not Any.equals.
        if (hdlr != null && !hdlr.equals(recipe)) {
            hdlr.revoke()
            hdlr = null
        }
        imageHandler = hdlr

        if (hdlr == null) {
            hdlr = ImageHandler(recipe, container, show)
            imageHandler = hdlr
            // trigger may build the PDF synchronously and clear imageHandler itself, so the field
            // has to be assigned before the call.
            hdlr.trigger()
        }

    }

    /**
     * Holds the single pending image load. Picasso keeps targets only through weak references, so
     * this field also keeps the handler alive until one of its callbacks runs.
     */
    private var imageHandler: ImageHandler? = null

    /**
     * Picasso target that turns the result of one image load into a PDF build; show is passed
     * through to buildPdf to choose printing over sharing.
     */
    private class ImageHandler(val recipe: Recipe, val container: ViewGroup?, val show: Boolean): Target {

        public override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // A handler that was revoked or replaced no longer matches the field, so a late
            // callback from it builds nothing.
            if (imageHandler !== this) {
                return
            }
            // Cleared before building, so a new request for the same recipe after this point
            // starts a fresh load instead of being ignored.
            imageHandler = null
            buildPdf(recipe, bitmap, container, show)
        }

        public override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            if (imageHandler !== this) {
                return
            }
            imageHandler = null
            // A failed load still produces a PDF, only without the image.
            buildPdf(recipe, null, container, show)
        }

        fun equals(recipe: Recipe) = recipe.id == this.recipe.id

        /**
         * Cancels the Picasso request for this target; after revoke, createPdfFromRecipe also
         * drops its reference.
         */
        fun revoke() = Picasso.get().cancelRequest(this)

        /**
         * With no usable image path the PDF is built at once, synchronously, and imageHandler
         * is cleared first so a later call starts a fresh build.
         */
        fun trigger() {

            val imagePath = recipe.getImage(ContextProvider.getAnyContext())
            if (imagePath != null && !imagePath.isBlank()) {
                // The result arrives later through onBitmapLoaded or onBitmapFailed.
                Picasso.get().load(imagePath).into(this)

            } else {
                imageHandler = null
                buildPdf(recipe, null, container, show)

            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit

    }

    /**
     * Font settings for the recipe title. Like the other config classes that read resources, it
     * loads its color and typeface when it is constructed, and each new DocumentConfig constructs
     * a fresh set.
     */
    private data class RecipeTitleConfig(val init: Boolean) {

        private val anyContext = ContextProvider.getAnyContext()

        val textSize = 23f
        val color = ResourcesCompat.getColor(anyContext.resources, R.color.black, null)
        val typeFace = TypefaceUtil.getTypeface(anyContext, "PlayfairDisplay", 700)

        /**
         * Added below the title's text height on both column cursors by buildTitle.
         */
        val paddingAfterTitle = 36

    }

    private data class ImageConfig(val init: Boolean) {

        val paddingAfterImage = 30

    }

    private data class SubTitleConfig(val init: Boolean) {

        private val anyContext = ContextProvider.getAnyContext()

        val textSize = 15f
        val color = ResourcesCompat.getColor(anyContext.resources, R.color.black, null)
        val typeFace = TypefaceUtil.getTypeface(anyContext, "RobotoSerif_28pt_Condensed", 600)

        val paddingAfterTitle = 20

        /**
         * Subtracted from both the baseline and the cursor advance of the preparation heading in
         * buildLayout, which moves that heading and the text after it up by this amount.
         */
        val yOffsetPrepStepTitle = 3

        val paddingAfterTitlePrepStep = 24

    }

    private data class IngredientGroupConfig(val init: Boolean) {

        /**
         * Added after each ingredient table and also after the nutrient table.
         */
        val paddingAfterGroup = 20

    }

    private data class PreparationStepConfig(val init: Boolean) {

        private val anyContext = ContextProvider.getAnyContext()

        val textSize = 16f
        val color = ResourcesCompat.getColor(anyContext.resources, R.color.black, null)
        val typeFace = TypefaceUtil.getTypeface(anyContext, "Questrial", 300)

        val paddingAfterGroup = 20

        val paddingAfterSeparator = 20

        /**
         * Renders a drawable into a new ARGB bitmap at its intrinsic size times scale. For
         * example, a 40 by 16 drawable at 0.5 gives a 20 by 8 bitmap. Returns null when the
         * drawable can't be loaded.
         */
        fun getBitmapFromVectorDrawable(context: Context, drawableId: Int, scale:Float = 1F): Bitmap? {
            val drawable = ContextCompat.getDrawable(context, drawableId)

            drawable ?: return null

            val bitmap = Bitmap.createBitmap(
                (drawable.intrinsicWidth * scale).toInt(),
                (drawable.intrinsicHeight * scale).toInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * Drawn between preparation steps; when it is null, steps are drawn without separators.
         */
        var separatorBitmap: Bitmap? = getBitmapFromVectorDrawable(
            anyContext,
            R.drawable.ic_preparation_step_separator,
            0.5F
        )
    }

    private data class PageIndicatorConfig(val init: Boolean) {

        private val anyContext = ContextProvider.getAnyContext()

        val textSize = 14f
        val color = ResourcesCompat.getColor(anyContext.resources, R.color.black, null)
        val typeFace = TypefaceUtil.getTypeface(anyContext, "Questrial", 300)

    }

    /**
     * Holds the state of one document: fixed page geometry, the open PdfDocument, the list of
     * pages, and seven flags recording which recipe parts are finished. buildLayout keeps adding
     * pages until getFullRecipeDrawnToPdf sees every flag set.
     */
    private data class DocumentConfig(val density: Float) {

        var titleDrawn = false
        var imageDrawn = false
        var ingredientTitleDrawn = false
        var allIngredientGroupsDrawn = false
        var nutrientsDrawn = false
        var preparationStepsTitleDrawn = false
        var allPreparationStepsDrawn = false

        val pageWidth = 595
        val pageHeight = 842

        val marginLeft = 74
        val marginTop = 55
        val marginRight = 50
        val marginBottom = 20

        /**
         * Worked out: contentWidth = 595 - 50 - 74 = 471 and contentHeight = 842 - 20 - 55 = 767.
         */
        val contentWidth = pageWidth - marginRight - marginLeft
        val contentHeight = pageHeight - marginBottom - marginTop

        /**
         * Integer division gives 471 / 2 = 235. The right column therefore starts at 235 + 20 =
         * 255, and both columns are 235 - 20 = 215 wide.
         */
        val contentWidthHalf = contentWidth / 2
        val contentCenterPadding = 20

        /**
         * Reserved at the bottom of each page's content area for the page label; both emptySpace
         * functions subtract it.
         */
        val pageIndicatorHeight = 20

        val document = PdfDocument()
        val pages: MutableList<PageValues> = ArrayList()

        val recipeTitleConfig = RecipeTitleConfig(true)
        val imageConfig = ImageConfig(true)
        val subTitleConfig = SubTitleConfig(true)
        val ingredientGroupConfig = IngredientGroupConfig(true)
        val preparationStepConfig = PreparationStepConfig(true)
        val pageIndicatorConfig = PageIndicatorConfig(true)

        val inflater = LayoutInflater.from(ContextProvider.getAnyContext())

        /**
         * PdfDocument allows only one page open at a time, so the previous page is finished before
         * the next one starts. The start itself happens inside the PageValues constructor, which
         * is why adding a page also opens it. Page numbers are the zero-based list positions.
         */
        fun createAndAddNextPage(): PageValues {

            val pageNumber = pages.size

            if (pageNumber > 0) {
                pages[pageNumber - 1].apply {
                    document.finishPage(page)
                }
            }

            val pageContentRect = Rect(marginLeft, marginTop, pageWidth - marginRight, pageHeight - marginBottom)
            // The content rect is the page minus its margins, and the drawing code below treats x
            // and y as offsets inside this rect.
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).setContentRect(pageContentRect).create()
            val values = PageValues(this, pageInfo)
            pages.add(values)

            return values

        }

        /**
         * Creates pages until the index exists, so getPage(0) on a fresh document opens the first
         * page.
         */
        fun getPage(position: Int): PageValues {

            while (pages.size <= position) {
                createAndAddNextPage()
            }

            return pages[position]

        }

        /**
         * Returns the first page, in list order, whose right cursor is still above the usable
         * height of 767 - 20 = 747. If no page qualifies, a new page is opened, which also
         * finishes the current last one.
         */
        fun getFirstPageWithSpaceRight(): PageValues {

            pages.forEach { page ->
                if (page.pageInfo.contentRect.height() - pageIndicatorHeight > page.nextRightY) {
                    return page
                }
            }

            return createAndAddNextPage()

        }

        /**
         * Same test as getFirstPageWithSpaceRight, applied to the left column's cursor.
         */
        fun getFirstPageWithSpaceLeft(): PageValues {

            pages.forEach { page ->
                if (page.pageInfo.contentRect.height() - pageIndicatorHeight > page.nextLeftY) {
                    return page
                }
            }

            return createAndAddNextPage()

        }

        /**
         * Ends the open page; it must run before the document is written out or printed.
         */
        fun finishLastPage() {
            if (pages.isNotEmpty()) {
                document.finishPage(pages[pages.size - 1].page)
            }
        }

        /**
         * True only after all seven parts are marked done, including parts that were skipped
         * because the recipe has none of them.
         */
        fun getFullRecipeDrawnToPdf(): Boolean {
            return titleDrawn && imageDrawn && ingredientTitleDrawn && allIngredientGroupsDrawn && nutrientsDrawn && preparationStepsTitleDrawn && allPreparationStepsDrawn
        }

    }

    /**
     * One open page, with its canvas and two vertical cursors measured from the top of the content
     * area: nextLeftY for the left column and nextRightY for the right column.
     */
    private data class PageValues(val documentConfig: DocumentConfig, val pageInfo: PdfDocument.PageInfo) {

        /**
         * startPage runs when a PageValues is constructed, so instances are only created through
         * createAndAddNextPage, after the previous page has been finished.
         */
        val page = documentConfig.document.startPage(pageInfo)
        val canvas = page.canvas

        val tmpRect = Rect()
        /**
         * Shared paint that each drawing step reconfigures before use. Its last color, typeface
         * and size carry over into any TextPaint copied from it.
         */
        val tmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FAKE_BOLD_TEXT_FLAG)

        var nextLeftY = 0f
        var nextRightY = 0f

        /**
         * Space below the right cursor, minus the page-label strip. With nextRightY at 300 it is
         * 767 - 300 - 20 = 447, and it turns negative once the cursor passes 747.
         */
        fun emptySpaceRight(): Int = (pageInfo.contentRect.height() - nextRightY - documentConfig.pageIndicatorHeight).toInt()

        fun emptySpaceLeft(): Int = (pageInfo.contentRect.height() - nextLeftY - documentConfig.pageIndicatorHeight).toInt()

    }

    /**
     * Builds the whole document in a fixed order: title, image and ingredient heading first, then
     * buildLayout paginates the rest and finishes the last page. Only after that is the document
     * printed or shared. Each call creates a new DocumentConfig, so nothing carries over between
     * builds.
     */
    private fun buildPdf(recipe: Recipe, bitmap: Bitmap?, container: ViewGroup?, show: Boolean) {
        val documentConfig = DocumentConfig(ContextProvider.getAnyContext().resources.displayMetrics.density)

        buildTitle(documentConfig, recipe)
        buildImage(documentConfig, bitmap)
        buildIngredientTitle(documentConfig, recipe)
        buildLayout(documentConfig, recipe, container)

        if (show) {
            doPrintStuff(documentConfig.document)
        } else {
            doShareStuff(documentConfig.document, container, recipe.name)
        }
    }

    /**
     * The label number is the count of pages created so far, which equals the current page's
     * number because buildLayout only labels the newest page. The baseline sits at the bottom of
     * the content area and the text is centered: a label 40 wide is drawn at x = (471 - 40) / 2 =
     * 215.5.
     */
    private fun drawPageIndicator(documentConfig: DocumentConfig, pageValues: PageValues) {

        val text = "Seite ${documentConfig.pages.size}"
        val bounds = Rect()

        // Reconfigures the page's shared paint, then copies it into a TextPaint.
        val paint = pageValues.tmpPaint.apply {
            color = documentConfig.pageIndicatorConfig.color
            typeface = documentConfig.pageIndicatorConfig.typeFace
            textSize = documentConfig.pageIndicatorConfig.textSize
        }

        val textPaint = TextPaint(paint)

        textPaint.getTextBounds(text, 0, text.length, bounds)
        val y = documentConfig.contentHeight.toFloat()
        val x = (documentConfig.contentWidth - bounds.width())/2f

        pageValues.canvas.drawText(text, x, y, textPaint)

    }

    /**
     * Draws the recipe name at the top-left of the first page and moves both column cursors below
     * it. A null or blank name marks the title done and leaves both cursors at 0.
     */
    private fun buildTitle(documentConfig: DocumentConfig, recipe: Recipe): Unit = documentConfig.run {

        if (titleDrawn) {
            return
        }

        val pageValues = getPage(0)
        val name = recipe.name
        if (name.isNullOrBlank()) {
            titleDrawn = true
            return
        }

        val nextYMargin = recipeTitleConfig.paddingAfterTitle

        val canvas = pageValues.canvas
        val rect = pageValues.tmpRect
        val paint = pageValues.tmpPaint.apply {
            color = recipeTitleConfig.color
            typeface = recipeTitleConfig.typeFace
            textSize = recipeTitleConfig.textSize
        }

        paint.getTextBounds(name, 0, name.length, rect)
        val textWidth = rect.width()
        val textHeight = rect.height().toFloat()

        // Using the text's bound height as the baseline puts the top of the glyphs near y = 0.
        // With a height of 17, both cursors become 17 + 36 = 53.
        canvas.drawText(name, 0f, textHeight, paint)

        pageValues.nextRightY = textHeight + nextYMargin
        pageValues.nextLeftY = textHeight + nextYMargin

        titleDrawn = true

    }

    /**
     * Scales the image to the right column's width, keeping its aspect ratio, and draws it at the
     * right cursor of the first page. A null bitmap or a failed scaling marks the image done
     * without drawing anything.
     */
    private fun buildImage(documentConfig: DocumentConfig, bitmap: Bitmap?): Unit = documentConfig.run {

        if (imageDrawn) {
            return
        }

        bitmap ?: run {

            imageDrawn = true
            return

        }

        val pageValues = getPage(0)
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val calculatedWidth = documentConfig.contentWidthHalf - contentCenterPadding
        // For an 800 by 600 image: 215 / 800 * 600 = 161.25. The bitmap is scaled to 215 by 161,
        // and the cursor advances by 161.25 + 30.
        val calculatedHeight = (calculatedWidth.toFloat() / bitmapWidth.toFloat()) * bitmapHeight.toFloat()

        // try is used as an expression here: the catch branch yields null, which skips the let
        // block below.
        try {
            Bitmap.createScaledBitmap(bitmap, calculatedWidth, calculatedHeight.toInt(), true)

        } catch (error: Throwable) {
            error.printStackTrace()
            null

        }?.let { scaledBitmap ->
            val startX = (documentConfig.contentWidthHalf + documentConfig.contentCenterPadding).toFloat()
            pageValues.apply {
                val startY = nextRightY
                canvas.drawBitmap(scaledBitmap, startX, startY, null)
                nextRightY += calculatedHeight + documentConfig.imageConfig.paddingAfterImage
            }

        }

        imageDrawn = true

    }

    /**
     * Draws the ingredient heading in the right column of the first page with room left, normally
     * below the image. It is skipped when the recipe has no ingredient groups.
     */
    private fun buildIngredientTitle(documentConfig: DocumentConfig, recipe: Recipe): Unit = documentConfig.run {

        if (ingredientTitleDrawn) {
            return
        }

        // check ingredient group count to early return if there won't be any static ingredients
        if (recipe.ingredientGroupCount <= 0) {
            ingredientTitleDrawn = true
            return
        }

        val pageValues = getFirstPageWithSpaceRight()

        val portions = recipe.portionCount
        val portionUnit = recipe.getPortionUnit(recipe.portionCount)
        val nextYMargin = subTitleConfig.paddingAfterTitle

        val canvas = pageValues.canvas
        val rect = pageValues.tmpRect
        val paint = pageValues.tmpPaint.apply {
            color = subTitleConfig.color
            typeface = subTitleConfig.typeFace
            textSize = subTitleConfig.textSize
        }

        // the portion count and unit are joined by a non-breaking space
        val title = "Zutaten für $portions\u00a0$portionUnit"

        paint.getTextBounds(title, 0, title.length, rect)
        val textWidth = rect.width()
        val textHeight = rect.height().toFloat()

        // The baseline is the cursor plus the text height, so the top of the text sits at the
        // cursor.
        canvas.drawText(
            title,
            (documentConfig.contentWidthHalf + contentCenterPadding).toFloat(),
            pageValues.nextRightY + textHeight,
            paint
        )

        pageValues.nextRightY += textHeight + nextYMargin

        ingredientTitleDrawn = true

    }

    /**
     * Lays out everything after the header, with one page per pass of the outer loop. The right
     * column gets ingredient groups, then nutrients, as inflated table views that are measured,
     * laid out and drawn onto the canvas. The left column gets the preparation heading and the
     * steps, which overflow into the right column. The counters currentGroup, currentItem,
     * currentNutrient, currentStep and stepLength, plus the pending table in layout, survive
     * between passes, so each new page resumes where the last one stopped.
     */
    private fun buildLayout(documentConfig: DocumentConfig, recipe: Recipe, container: ViewGroup?): Unit = documentConfig.run {

        val inflater = documentConfig.inflater
        // Tables are as wide as one column (215) and as tall as their content.
        val margins = ViewGroup.MarginLayoutParams(contentWidthHalf - contentCenterPadding, ViewGroup.LayoutParams.WRAP_CONTENT)

        val right = documentConfig.contentWidthHalf + documentConfig.contentCenterPadding
        val width = documentConfig.contentWidthHalf - documentConfig.contentCenterPadding

        // EXACTLY fixes every table to the column width; the height spec is made for each table
        // from the space left on the page.
        val specWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)

        var pageValues = getFirstPageWithSpaceRight()

        var ingredientCount = recipe.ingredientGroupCount
        var preparationStepCount = recipe.preparationStepCount

        // The table being filled and its inner row container. They stay set across a page break
        // only when none of that table's rows has been drawn yet.
        var layout: ViewGroup? = null
        var itemLayout: ViewGroup? = null

        val builder = SpannableStringBuilder()

        var currentGroup = 0
        var currentItem = 0
        var currentStep = 0

        // Number of characters of the current step already drawn in earlier columns; 0 means the
        // step starts fresh and gets its number.
        var stepLength = 0

        val preparationStepSeparator = documentConfig.preparationStepConfig.separatorBitmap

        var nutritionalValueCount = recipe.nutritionalValueCount
        var drawNutrients = false
        var currentNutrient = 0

        // each pass fills one page, the rest continues on the next page until the whole recipe is drawn
        while (true) {

            // Each group is drawn whole or split row by row. Every break out of this loop has
            // already pushed the right cursor to the bottom, so the next page continues the same
            // group.
            while (currentGroup < ingredientCount) {

                val items = recipe.getIngredientCountByGroup(currentGroup)

                // check for title
                val groupTitle = recipe.getIngredientGroup(currentGroup)?.takeIf { it.isNotBlank() && currentItem == 0 }
                val startY = pageValues.nextRightY

                // AT_MOST the remaining height, so the table measures no taller than the space
                // left.
                val specHeight = View.MeasureSpec.makeMeasureSpec(pageValues.emptySpaceRight(), View.MeasureSpec.AT_MOST)

                // Reuses a table kept from the previous page or inflates a new one. A failed
                // inflate leaves the group loop. A table without tableLayout returns from
                // buildLayout altogether, because apply is inline and the return is non-local.
                val table = layout
                    ?: ((inflater.inflate(R.layout.pdf_recipe_value_table, null, false) as? ViewGroup) ?: break).apply {
                        layoutParams = margins
                        itemLayout = findViewById(R.id.tableLayout)
                        if (itemLayout == null) {
                            return
                        }
                    }
                layout = table

                val row = itemLayout?.findViewById<View>(R.id.row)
                val title = itemLayout?.findViewById<TextView>(R.id.title)

                if (groupTitle != null) {

                    row?.visibility = View.VISIBLE
                    title?.text = groupTitle
                    // Level 0 is also what setChildrenBackground gives the first child.
                    row?.background?.run { level = 0 }

                    // calculate size
                    table.measure(specWidth, specHeight)
                    table.measuredWidth
                    val calculatedHeight = table.measuredHeight

                    // don't place the layout if it won't fit on the page, start a new page
                    if (calculatedHeight > pageValues.emptySpaceRight()) {
                        pageValues.nextRightY = contentHeight.toFloat()
                        // continue with the recipe row on the next page
                        break

                    }

                } else {
                    row?.visibility = View.GONE

                }

                // Rows are added one at a time and the table is re-measured after each, to find
                // the first row that overflows.
                while (currentItem < items) {

                    val valueItem = recipe.getIngredientByGroup(currentGroup, currentItem)
                    val newLayout = inflater.inflate(R.layout.pdf_recipe_value_row, itemLayout, false)
                    (newLayout.findViewById<View>(R.id.size) as? TextView)?.text = recipe.getIngredientQuantityByGroup(currentGroup, currentItem, recipe.portionCount)
                    (newLayout.findViewById<View>(R.id.label) as? TextView)?.text = valueItem.name

                    itemLayout?.addView(newLayout, -1, newLayout.layoutParams)

                    table.measure(specWidth, specHeight)
                    table.measuredWidth
                    val calculatedHeight = table.measuredHeight

                    // don't place the layout if it won't fit on the page, back one step, and move the row to the next page
                    if (calculatedHeight >= pageValues.emptySpaceRight()) {

                        // If earlier rows of this group are already in the table, it is drawn
                        // without the last row and dropped, and the next page starts a new table
                        // at currentItem without a title. If there is no earlier row, only the row
                        // is removed, and the table, title included, waits for the next page.
                        if (currentItem > 0) {

                            itemLayout?.run { removeViewAt(childCount - 1) }
                            table.measure(specWidth, specHeight)
                            // layout gives the views their final sizes; where they land on the
                            // page comes from the canvas translate below.
                            table.layout(right, startY.toInt(), documentConfig.contentWidth, (startY + table.measuredHeight).toInt())
                            // Background levels depend on the final row positions, so they are set
                            // only after the overflowing row has been removed.
                            itemLayout?.run { setChildrenBackground(this) }
                            container?.apply {
                                addView(table)
                                removeView(table)
                            }

                            // draw the layout on the canvas
                            pageValues.canvas.run {
                                save()
                                translate(right.toFloat(), startY)
                                table.draw(this)
                                restore()
                            }

                            layout = null
                            itemLayout = null

                        } else {
                            // keep the layout but the row that didn't fit has to be removed
                            itemLayout?.run { removeViewAt(childCount - 1) }
                        }

                        pageValues.nextRightY = contentHeight.toFloat()
                        break

                    }

                    currentItem++

                }

                // Reached only when the row loop stopped early; the cursor is already at the
                // bottom of the page.
                if (currentItem < items) {
                    // the row couldn't be added, continue on the next page
                    break

                }

                // The whole rest of the group fits: draw it, advance the cursor by its height plus
                // 20, and move on to the first row of the next group.
                table.layout(right, startY.toInt(), documentConfig.contentWidth, (startY + table.measuredHeight).toInt())
                itemLayout?.run { setChildrenBackground(this) }
                container?.apply {
                    addView(table)
                    removeView(table)
                }

                // draw the layout on the canvas
                pageValues.canvas.run {
                    save()
                    translate(right.toFloat(), startY)
                    table.draw(this)
                    restore()
                }

                pageValues.nextRightY += table.measuredHeight + documentConfig.ingredientGroupConfig.paddingAfterGroup
                currentGroup++
                currentItem = 0

                layout = null
                itemLayout = null

            }

            // Also true immediately when the recipe has no ingredient groups.
            if (currentGroup >= ingredientCount) {
                documentConfig.allIngredientGroupsDrawn = true

            }

            if (!documentConfig.nutrientsDrawn) {

                // Nutrients use the same measure, split and draw steps as the ingredient groups,
                // but in a single table under a fixed heading.
                if (nutritionalValueCount > 0) {

                    // The run is labelled so that return@nutrients leaves only this block, and the
                    // pass then continues with the preparation steps.
                    if (pageValues.emptySpaceRight() > 0) run nutrients@{

                        val startY = pageValues.nextRightY

                        val specHeight = View.MeasureSpec.makeMeasureSpec(pageValues.emptySpaceRight(), View.MeasureSpec.AT_MOST)

                        val table = layout
                            ?: ((inflater.inflate(R.layout.pdf_recipe_value_table, null, false) as? ViewGroup) ?: return@nutrients).apply {
                                layoutParams = margins
                                itemLayout = findViewById(R.id.tableLayout)
                                if (itemLayout == null) {
                                    return
                                }
                            }
                        layout = table

                        val row = itemLayout?.findViewById<View>(R.id.row)
                        val title = itemLayout?.findViewById<TextView>(R.id.title)

                        // drawNutrients records that the heading has been placed; after a split,
                        // the continuation table hides its title row.
                        if (!drawNutrients) {

                            val text = "Nährwerte pro Portion"

                            row?.visibility = View.VISIBLE
                            title?.text = text
                            row?.background?.run { level = 0 }

                            // calculate size
                            table.measure(specWidth, specHeight)
                            table.measuredWidth
                            val calculatedHeight = table.measuredHeight

                            // don't place the layout if it won't fit on the page, start a new page
                            if (calculatedHeight > pageValues.emptySpaceRight()) {
                                // The heading didn't fit: the cursor goes to the bottom, and
                                // because drawNutrients stays false the heading is retried on the
                                // next page.
                                pageValues.nextRightY = contentHeight.toFloat()
                                return@nutrients

                            }

                            drawNutrients = true

                        } else {
                            row?.visibility = View.GONE

                        }

                        while (currentNutrient < nutritionalValueCount) {

                            val valueItem = recipe.getNutritionalValue(currentNutrient)
                            val newLayout = inflater.inflate(R.layout.pdf_recipe_value_row, itemLayout, false)
                            (newLayout.findViewById<View>(R.id.size) as? TextView)?.text = valueItem.toString()
                            (newLayout.findViewById<View>(R.id.label) as? TextView)?.text = recipe.getNutritionalValueLabel(currentNutrient)

                            itemLayout?.addView(newLayout, -1, newLayout.layoutParams)

                            table.measure(specWidth, specHeight)
                            table.measuredWidth
                            val calculatedHeight = table.measuredHeight

                            // don't place the layout if it won't fit on the page, back one step, and move the row to the next page
                            if (calculatedHeight >= pageValues.emptySpaceRight()) {

                                if (currentNutrient > 0) {

                                    itemLayout?.run { removeViewAt(childCount - 1) }
                                    table.measure(specWidth, specHeight)
                                    table.layout(right, startY.toInt(), documentConfig.contentWidth, (startY + table.measuredHeight).toInt())
                                    itemLayout?.run { setChildrenBackground(this) }
                                    container?.apply {
                                        addView(table)
                                        removeView(table)
                                    }

                                    // draw the layout on the canvas
                                    pageValues.canvas.run {
                                        save()
                                        translate(right.toFloat(), startY)
                                        table.draw(this)
                                        restore()
                                    }

                                    layout = null
                                    itemLayout = null

                                } else {
                                    // keep layout but the row that didn't fit has to be removed
                                    itemLayout?.run { removeViewAt(childCount - 1) }
                                }

                                pageValues.nextRightY = contentHeight.toFloat()
                                break

                            }

                            currentNutrient++

                        }

                        // The table is drawn here only once every value has been placed; otherwise
                        // it was either drawn in the split branch or is still waiting for the next
                        // page.
                        if (currentNutrient >= nutritionalValueCount) {

                            table.layout(right, startY.toInt(), documentConfig.contentWidth, (startY + table.measuredHeight).toInt())
                            itemLayout?.run { setChildrenBackground(this) }
                            container?.apply {
                                addView(table)
                                removeView(table)
                            }

                            // draw the layout on the canvas
                            pageValues.canvas.run {
                                save()
                                translate(right.toFloat(), startY)
                                table.draw(this)
                                restore()
                            }

                            pageValues.nextRightY += table.measuredHeight + documentConfig.ingredientGroupConfig.paddingAfterGroup
                            documentConfig.nutrientsDrawn = true
                            currentNutrient = 0
                            layout = null
                            itemLayout = null

                        }

                    }

                } else {
                    documentConfig.nutrientsDrawn = true

                }

            }

            // The heading goes into the left column below whatever is already there, on whichever
            // page the pass has reached, and is drawn only once.
            if (!documentConfig.preparationStepsTitleDrawn) {

                if (recipe.preparationStepCount <= 0) {
                    documentConfig.preparationStepsTitleDrawn = true

                } else {

                    val nextYMargin = subTitleConfig.paddingAfterTitlePrepStep

                    val canvas = pageValues.canvas
                    val rect = pageValues.tmpRect
                    val paint = pageValues.tmpPaint.apply {
                        color = subTitleConfig.color
                        typeface = subTitleConfig.typeFace
                        textSize = subTitleConfig.textSize
                    }

                    val title = "Zubereitung"
                    paint.getTextBounds(title, 0, title.length, rect)
                    val textWidth = rect.width()
                    val textHeight = rect.height().toFloat()

                    // Baseline = cursor + text height - 3. With the cursor at 53 and a height of
                    // 11, the baseline is 61 and the cursor moves to 53 + 11 + 24 - 3 = 85.
                    canvas.drawText(title, 0f, textHeight + pageValues.nextLeftY - subTitleConfig.yOffsetPrepStepTitle, paint)

                    pageValues.nextLeftY += textHeight + nextYMargin - subTitleConfig.yOffsetPrepStepTitle
                    documentConfig.preparationStepsTitleDrawn = true

                }

            }

            // Copies the shared paint's flags, then sets the step font on the copy.
            val textPaint = TextPaint(pageValues.tmpPaint).apply {
                color = documentConfig.preparationStepConfig.color
                typeface = documentConfig.preparationStepConfig.typeFace
                textSize = documentConfig.preparationStepConfig.textSize
            }

            // steps start on the left side of each page and fall back to the right side
            var drawPreparationStepOnRight = false

            // Each pass finishes a step, skips an empty one, or fills a column. A full left column
            // switches the steps to the right column, and a full right column ends the steps for
            // this page.
            steps@ while (currentStep < preparationStepCount) {

                val startX: Float
                val startY: Float
                val emptySpace: Int

                if (drawPreparationStepOnRight) {
                    startY = pageValues.nextRightY
                    emptySpace = pageValues.emptySpaceRight()
                    startX = right.toFloat()

                } else {
                    startY = pageValues.nextLeftY
                    emptySpace = pageValues.emptySpaceLeft()
                    startX = 0f

                }

                // This check covers only the right column. In the left column, a space of 0 or
                // less lets the line-cutting loop run down to count <= 1, which then switches to
                // the right column.
                if (emptySpace <= 0 && drawPreparationStepOnRight) {
                    break
                }

                builder.clear()
                builder.clearSpans()
                // The full step text is rebuilt each time; the part already drawn is removed
                // further down, after the layout exists.
                builder.append(recipe.getPreparationStep(currentStep))

                if (builder.isEmpty()) {
                    // skip empty steps, get the next
                    currentStep++
                    continue
                }

                if (stepLength <= 0) {
                    // draw the number with a span
                    val span = NumberSpan(ContextProvider.getAnyContext(), currentStep + 1)
                    // Attached to the first character, the leading margin span indents and numbers
                    // the paragraph. A continuation of a split step gets no number.
                    builder.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                // A DynamicLayout reflows when its text is edited, so the deletions from builder
                // below update height and lineCount without building a new layout. Both branches
                // use line spacing multiplier 1.7, no extra spacing, and font padding.
                val layout = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    @Suppress("DEPRECATION")
                    DynamicLayout(
                        builder,
                        textPaint,
                        documentConfig.contentWidthHalf - documentConfig.contentCenterPadding,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.7f,
                        0.0f,
                        true
                    )

                } else {
                    DynamicLayout.Builder.obtain(builder, textPaint, documentConfig.contentWidthHalf - documentConfig.contentCenterPadding)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0.0f, 1.7f)
                        .setIncludePad(true)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                        .build()
                }

                // only draw the layout if it has content
                if (layout.height > 0 && layout.lineCount > 0) {

                    var spaces = 0

                    // drop the part of the step already drawn on the previous side
                    if (stepLength > 0) {
                        builder.delete(0, stepLength)
                        // Leading whitespace of the remainder is also removed and counted in
                        // spaces, so stepLength later skips it. For example, with stepLength 120
                        // and a space at index 120, 121 characters are removed.
                        while (builder.isNotBlank() && Character.isWhitespace(builder[0])) {
                            builder.delete(0, 1)
                            spaces++
                        }
                    }

                    // length keeps the untrimmed last index while index follows the trimmed end,
                    // so length != index means lines were cut.
                    val length = builder.lastIndex
                    var count = layout.lineCount
                    var index = builder.lastIndex

                    // remove the last lines until the text fits on the page
                    while (true) {

                        // Strictly less than: a layout exactly as tall as the space counts as
                        // overflowing.
                        if (layout.height < emptySpace) {

                            if (length != index) {
                                // cut off the last partial word
                                var whitespaceFound = false
                                // Deletes backward until it has passed a run of whitespace and
                                // reached a non-space character, so the kept text ends with a
                                // whole word. For example, "Salz und Pf" loses "Pf" and the space,
                                // and ends at "und".
                                while (index >= 0) {
                                    if (Character.isWhitespace(builder[index])) {
                                        whitespaceFound = true
                                    } else if (whitespaceFound) {
                                        break
                                    }
                                    builder.delete(index, index + 1)
                                    index = builder.lastIndex
                                }
                            }

                            if (builder.isNotBlank()) {
                                pageValues.canvas.apply {
                                    save()
                                    translate(startX, startY)
                                    layout.draw(this)
                                    restore()
                                }

                                // update page info values
                                if (length == index) {
                                    // The whole remainder was drawn, so the cursor moves below the
                                    // step plus 20, and the returned spaceLeft decides whether the
                                    // separator fits.
                                    val separatorY = startY + layout.height + documentConfig.preparationStepConfig.paddingAfterGroup
                                    val spaceLeft = updatePageInfoValues(drawPreparationStepOnRight, separatorY, pageValues)

                                    // The separator is drawn only between steps, never after the
                                    // last one, and only when its height fits in the space left.
                                    if (preparationStepSeparator != null
                                        && currentStep < preparationStepCount - 1
                                        && preparationStepSeparator.height < spaceLeft) {

                                        // Centered in the 215-wide column: startX + (215 -
                                        // separator width) / 2.
                                        val x = startX + (width - preparationStepSeparator.width) / 2f

                                        pageValues.canvas.drawBitmap(preparationStepSeparator, x, separatorY, null)

                                        updatePageInfoValues(
                                            drawPreparationStepOnRight,
                                            separatorY + (preparationStepSeparator.height + documentConfig.preparationStepConfig.paddingAfterSeparator),
                                            pageValues
                                        )

                                    }

                                    currentStep++
                                    stepLength = 0
                                    break

                                }

                                // only a part of the step was drawn, continue it on the other side
                                updatePageInfoValues(drawPreparationStepOnRight, contentHeight.toFloat(), pageValues)
                                // index becomes the number of characters kept; adding spaces gives
                                // the new stepLength. For example, 120 characters kept with no
                                // earlier part makes stepLength 120.
                                index++
                                stepLength += index + spaces

                                // The right column is the last column on a page, so break@steps
                                // ends the steps for this page while currentStep and stepLength
                                // carry over to the next page.
                                if (drawPreparationStepOnRight) {
                                    break@steps
                                }

                                drawPreparationStepOnRight = true
                                break

                            }

                            // Nothing was left after cutting, so this column is treated as full.
                            updatePageInfoValues(drawPreparationStepOnRight, contentHeight.toFloat(), pageValues)

                            if (drawPreparationStepOnRight) {
                                break@steps
                            }

                            drawPreparationStepOnRight = true
                            break

                        }

                        // count holds the line count from before the latest cut.
                        if (count <= 1) {
                            // not even a single line fits on this side
                            updatePageInfoValues(drawPreparationStepOnRight, contentHeight.toFloat(), pageValues)

                            if (drawPreparationStepOnRight) {
                                break@steps
                            }

                            drawPreparationStepOnRight = true
                            stepLength = 0
                            break

                        }

                        // Deleting from one character before the end of the second-to-last line
                        // removes the last line. The word trimming above then removes any partial
                        // word this cut leaves behind.
                        val lineIndex = layout.lineCount - 2
                        val cutIndex = layout.getLineEnd(lineIndex) - 1

                        builder.delete(cutIndex, index + 1)
                        index = builder.lastIndex
                        count = layout.lineCount

                    }

                } else {
                    // A step whose layout has no lines or no height is logged and skipped.
                    Log.e(TAG, "Error adding preparation step '$currentStep' to page")

                    // skip steps that can't be laid out
                    currentStep++

                }

            }

            // Also true right away when the recipe has no preparation steps.
            if (currentStep >= preparationStepCount) {
                documentConfig.allPreparationStepsDrawn = true

            }

            // When every flag is set, the current page is labelled and finished and the method
            // returns. Otherwise the page is labelled, and createAndAddNextPage finishes it and
            // opens the next one.
            if (documentConfig.getFullRecipeDrawnToPdf()) {
                drawPageIndicator(documentConfig, pageValues)
                documentConfig.finishLastPage()
                return@run

            } else {
                // draw a page indicator at the bottom of the current page and continue on a new page
                drawPageIndicator(documentConfig, pageValues)
                pageValues = createAndAddNextPage()

            }

        }

    }

    // sets the next Y of the used side (right if isFallback, otherwise left) and returns the space left on it
    private fun updatePageInfoValues(isFallback: Boolean, sideY: Float, pageValues: PageValues): Int {

        // For example, isFallback false with sideY 400 sets nextLeftY to 400 and returns 767 - 400
        // - 20 = 347.
        return if (isFallback) {
            pageValues.nextRightY = sideY
            pageValues.emptySpaceRight()

        } else {
            pageValues.nextLeftY = sideY
            pageValues.emptySpaceLeft()

        }

    }

    /**
     * Sets background drawable levels by row position: 0 for the first child, 4 or 5 by parity for
     * the last, and 2 or 3 by parity for the rest. Four children get 0, 3, 2 and 5, and a single
     * child gets 0.
     */
    private fun setChildrenBackground(container: ViewGroup) {

        val count = container.childCount

        for (i in 0 until count) {
            container.getChildAt(i)?.run {

                when(i) {
                    0 -> background?.run { level = 0 }
                    // Checked after the first branch, so index 0 never takes the last-row level.
                    container.childCount - 1 -> background?.run { level = 4 + (i % 2) }
                    else -> background?.run { level = 2 + (i % 2) }
                }

            }
        }

    }

    /**
     * Leading margin span that reserves space left of the first two lines of a step and draws the
     * step number there in a large colored font.
     */
    private class NumberSpan(context: Context, number: Int) : LeadingMarginSpan.LeadingMarginSpan2 {
        private val number: String = number.toString()
        private val paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FAKE_BOLD_TEXT_FLAG or Paint.DEV_KERN_TEXT_FLAG).apply {
            color = ResourcesCompat.getColor(context.resources, R.color.eatClubGreen, null)
            typeface = TypefaceUtil.getTypeface(context, "Rockwell", 700)
            textSize = 58f
        }
        private val xOffset: Float
        private val yOffset: Float
        private val width: Int

        override fun getLeadingMargin(first: Boolean): Int {
            // Only lines flagged as first, which for this span are the first two lines, are
            // indented by width.
            return if (first) width else 0
        }

        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                       text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
            if (!first) return

            // With two or more lines, the bottom of the number sits on the second line's baseline.
            // With a single line, the font's line spacing (returned by getFontMetrics(null)) plus
            // spacingAdd is added to the first baseline, which is where a second line would sit.
            if (layout.lineCount > 1) {
                c.drawText(number, xOffset, layout.getLineBaseline(1) - yOffset, paint)
            } else {
                c.drawText(number, xOffset, layout.getLineBaseline(0).toFloat() + p.getFontMetrics(null) + layout.spacingAdd - yOffset, paint)
            }
        }

        override fun getLeadingMarginLineCount(): Int {
            // the margin is kept for the first two lines
            return 2
        }

        companion object {

            /**
             * Shared by every NumberSpan and read only in init, directly after it is filled.
             */
            val sRect = Rect()
        }

        init {
            paint.getTextBounds(this.number, 0, this.number.length, sRect)
            // align the number's bounds with the left edge and the baseline
            xOffset = -sRect.left.toFloat()
            yOffset = sRect.bottom.toFloat()
            // A number whose bounds are 30 wide gives a margin of (30 + 10.5).toInt() = 40.
            width = (sRect.width() + 10.5f).toInt()
        }
    }

    // Print
    @JvmStatic
    fun doPrintStuff(document: PdfDocument) {

        (ContextProvider.getAnyContext().getSystemService(Context.PRINT_SERVICE) as? PrintManager
                ?: throw IllegalStateException("No printManager present")).apply {

            // A missing PrintManager throws before this point, while errors from print itself are
            // printed and dropped. The document is handed to PdfDocumentAdapter and is not closed
            // here.
            try {
                print("Job test print pdf", PdfDocumentAdapter(document), PrintAttributes.Builder().build())
            } catch (error: Throwable) {
                error.printStackTrace()
            }

        }

    }

    // share as pdf
    @JvmStatic
    fun doShareStuff(document: PdfDocument, container: ViewGroup?, recipeName: String?) {

        // Spaces, hyphens and slashes are removed, e.g. "Apfel-Kuchen mit Sahne" gives
        // recipe_ApfelKuchenmitSahne.pdf. A null name gives recipe_null.pdf.
        val fileName = "recipe_${recipeName?.replace(" ", "")?.replace("-","")?.replace("/", "")}.pdf"

        // The file goes into the downloads directory under the app's external files of the
        // container's context. When the container or that directory is null, the parent is null,
        // and java.io.File then treats the name as a path on its own.
        val file = File(
            container?.context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            fileName
        )

        // The document is closed even when writing fails; the exception then propagates and
        // nothing is shared.
        try {
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            document.close()
        }

        // The written file is passed to doShare on the activity that getCoreActivity returns for
        // the container's context.
        AbstractCoreActivity.getCoreActivity(container?.context).apply {
            doShare(file)
        }

    }

}
