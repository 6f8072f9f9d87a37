/*
 * Adapter for a subscription page in a RecyclerView. Without any subscription it shows a monthly
 * choice button, a yearly choice button and a purchase button; with one it shows a status image
 * instead. In both cases, advantage rows from AppConfigEatClub.subPageData follow, then a
 * FAQ/support row. The selectedHeaderId is shared state: the choice buttons write it, the purchase
 * button reads it to pick a SKU, and updateHeaderItems turns it into the isHeader flags used by
 * the sticky header decoration. While attached to at least one RecyclerView, the adapter listens
 * to PaymentHelper and rebuilds the list on purchase updates.
 */
package de.evlator.model

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import de.lorvanix.eatclub.R
import de.evlator.util.PaymentHelper
import de.evlator.widget.ScaleFitImageView

/**
 * Serves as both the list adapter and the header source for StickyHeaderItemDecoration, and
 * receives purchase callbacks from PaymentHelper.
 */
class SubscriptionRecyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    StickyHeaderItemDecoration.Companion.StickyHeaderInterface,
    PaymentHelper.IPaymentHelperListener
{
    companion object
    {
        const val TYPE_BTN_MONTHLY: Int = 1
        const val TYPE_BTN_YEARLY: Int = 2
        const val TYPE_BTN_SUB: Int = 3
        const val TYPE_FAQ: Int = 4
        const val TYPE_BTTNS_INFO: Int = 5
        const val TYPE_IMAGE: Int = 6

        interface IOnSubClickListener
        {
            fun onSubBtnClicked(sku: String)

            fun onFaqBtnClicked()

            fun onSupportBtnClicked()
        }

        // The meaning of id depends on the type. For the choice and purchase buttons it is
        // compared with selectedHeaderId. For FAQ rows it indexes subPageData.advantages. The info
        // row keeps -1.
        class Item(
            var isHeader: Boolean = false,
            var id: Int = -1,
            var type: Int = 0,
        )
    }

    private var stickyItemDecoration: StickyHeaderItemDecoration? = null
    var subBtnClickListener: IOnSubClickListener? = null
    private val itemList: ArrayList<Item> = ArrayList()
    private val recyclerViews: ArrayList<RecyclerView> = ArrayList()
    // Defaults to 1, so the yearly button starts selected. The setter does work only on a real
    // change: it recomputes header flags, rebinds every row, then refreshes the sticky header, so
    // it reflects the new flags.
    private var selectedHeaderId = 1
        set(value)
        {
            if (value != field)
            {
                field = value
                updateHeaderItems()
                notifyDataSetChanged()
                stickyItemDecoration?.refreshHeader()
            }
        }

    init
    {
        // stickyItemDecoration is still null here, so buildItems only fills the list.
        buildItems()
    }

    abstract inner class AbstractBtnViewHolder(
        root: View,
        val adapter: SubscriptionRecyclerAdapter,
    ): RecyclerView.ViewHolder(root)
    {
        var item: Item? = null
        var btnView: View? = root.findViewById(R.id.btn)
    }

    open inner class BtnChoiceViewHolder(
        root: View,
        adapter: SubscriptionRecyclerAdapter,
    ): AbstractBtnViewHolder(root, adapter)
    {

        init
        {
            btnView?.setOnClickListener {
                // item is null after the holder is recycled, so a click then leaves the selection
                // unchanged.
                item?.apply { adapter.selectedHeaderId = id }
                fillDataFromAppConfig()
            }
        }

        open fun fillDataFromAppConfig()
        {
            // If subPageData or btnMonthly is null, the TextViews keep whatever text they already
            // had.
            AppConfigEatClub.subPageData?.btnMonthly?.apply {
                itemView.findViewById<TextView>(R.id.text_1)?.text = textPre
                itemView.findViewById<TextView>(R.id.text_2)?.text = textMain
                itemView.findViewById<TextView>(R.id.text_3)?.text = textPost
            }
        }
    }

    inner class BtnChoice2ViewHolder(
        root: View,
        adapter: SubscriptionRecyclerAdapter,
    ): BtnChoiceViewHolder(root, adapter)
    {

        init
        {
            // strike-through text
            itemView.findViewById<TextView>(R.id.text_1)?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }

        /**
         * Fills text_1 to text_3 from btnSubYearly and text_4 and text_5 from page-level yearly
         * texts. The two blocks are independent, so a null btnSubYearly still lets the page texts
         * apply.
         */
        override fun fillDataFromAppConfig()
        {
            AppConfigEatClub.subPageData?.apply {
                btnSubYearly?.apply {
                    itemView.findViewById<TextView>(R.id.text_1)?.text = textPre
                    itemView.findViewById<TextView>(R.id.text_2)?.text = textMain
                    itemView.findViewById<TextView>(R.id.text_3)?.text = textPost
                }
            }
            AppConfigEatClub.subPageData?.apply {
                itemView.findViewById<TextView>(R.id.text_4)?.text = subTextYearly1
                itemView.findViewById<TextView>(R.id.text_5)?.text = subTextYearly2
            }
        }
    }

    inner class BtnProcessViewHolder(
        root: View,
        adapter: SubscriptionRecyclerAdapter,
    ): AbstractBtnViewHolder(root, adapter)
    {

        init
        {
            // The SKU follows the current selection. With the default selectedHeaderId of 1, the
            // yearly SKU is sent.
            btnView?.setOnClickListener {
                // item id 0 is the monthly button
                adapter.subBtnClickListener?.onSubBtnClicked(
                    if (adapter.selectedHeaderId == 0) "pit_eatclub_subscription_1month"
                    else "pit_eatclub_subscription_1year"
                )
            }
        }

    }

    inner class BtnInfosViewHolder(
        root: View,
        adapter: SubscriptionRecyclerAdapter,
    ): RecyclerView.ViewHolder(root)
    {
        private val btnFaq: View? = root.findViewById(R.id.btn_faq)
        private val btnSupport: View? = root.findViewById(R.id.btn_support)

        init
        {
            // Both buttons forward to subBtnClickListener. Nothing happens while it is null.
            btnFaq?.setOnClickListener {
                adapter.subBtnClickListener?.onFaqBtnClicked()
            }
            btnSupport?.setOnClickListener {
                adapter.subBtnClickListener?.onSupportBtnClicked()
            }
        }
    }

    inner class ItemFaqViewHolder(
        root: View,
    ): RecyclerView.ViewHolder(root)
    {
        /**
         * The safe cast leaves the field null when the id is missing or does not refer to a
         * TextView.
         */
        val headerView: TextView? = root.findViewById<View>(R.id.text_header) as? TextView
        val textView: TextView? = root.findViewById<View>(R.id.text_text) as? TextView
    }

    inner class ImageViewHolder(
        root: View,
    ): RecyclerView.ViewHolder(root)

    // Rebuilds the whole list from the current subscription state and config, in this order: top
    // rows, advantage rows, then the info row.
    private fun buildItems()
    {
        itemList.clear()
        /**
         * Cached header views belong to the old positions and must be dropped before the list
         * changes.
         */
        stickyItemDecoration?.clearHeaderViews()

        if (!PaymentHelper.hasAnySubscription())
        {
            itemList.add(Item(id = 0, isHeader = false, type = TYPE_BTN_MONTHLY))
            itemList.add(Item(id = 1, isHeader = true, type = TYPE_BTN_YEARLY))
            itemList.add(Item(id = 2, isHeader = true, type = TYPE_BTN_SUB))
            // With selectedHeaderId 1: item 0 (id 0) gets isHeader false and item 1 (id 1) gets
            // true. With 0: item 0 is true and item 1 is also true through the second condition.
            // The purchase button is created with isHeader true.
            updateHeaderItems()
        }
        else
        {
            // The image takes id 1 and acts as the sticky header when the user is already
            // subscribed.
            itemList.add(Item(id = 1, isHeader = true, type = TYPE_IMAGE))
        }

        /**
         * A null config or null advantages list yields zero FAQ rows.
         */
        val advantagesSize = AppConfigEatClub.subPageData?.advantages?.size ?: 0
        for (id in 0 until advantagesSize)
        {
            itemList.add(Item(id = id, isHeader = false, type = TYPE_FAQ))
        }

        itemList.add(Item(isHeader = false, type = TYPE_BTTNS_INFO))
        notifyDataSetChanged()
    }


    private fun updateHeaderItems()
    {
        itemList[0].isHeader = (itemList[0].id == selectedHeaderId)
        // Item 1 is a header when it is selected itself or when item 0 is selected. This keeps the
        // yearly row sticky in both cases.
        itemList[1].isHeader = (itemList[1].id == selectedHeaderId) || (itemList[0].id == selectedHeaderId)
    }

    // Drops any previous decoration's references before creating a new one. This adapter is passed
    // both as the adapter and as the StickyHeaderInterface.
    fun initStickyItemDecoration(recyclerView: RecyclerView)
    {
        stickyItemDecoration?.clearReferences()
        stickyItemDecoration = null
        stickyItemDecoration = StickyHeaderItemDecoration().apply {
            this.attachRecyclerView(this@SubscriptionRecyclerAdapter, recyclerView, this@SubscriptionRecyclerAdapter)
        }
    }

    // Tracks distinct RecyclerViews and registers with PaymentHelper only on the first attach. A
    // repeated attach of the same view is ignored.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
    {
        if (!recyclerViews.contains(recyclerView))
        {
            if (recyclerViews.isEmpty())
            {
                PaymentHelper.addPaymentHelperListener(this)
            }

            recyclerViews.add(recyclerView)
        }
    }

    // Unregisters only when the last tracked RecyclerView detaches, which pairs with the
    // registration on first attach.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
    {
        if (recyclerViews.contains(recyclerView))
        {
            recyclerViews.remove(recyclerView)

            if (recyclerViews.isEmpty())
            {
                PaymentHelper.removePaymentHelperListener(this)
            }
        }
    }

    // View types come from Item.type. Any value outside the six constants throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)

        return when(viewType)
        {
            TYPE_BTN_MONTHLY ->
                BtnChoiceViewHolder(inflater.inflate(R.layout.sub_item_btn_monthly, parent, false), this)

            TYPE_BTN_YEARLY ->
                BtnChoice2ViewHolder(inflater.inflate(R.layout.sub_item_btn_yearly, parent, false), this)

            TYPE_BTN_SUB ->
                BtnProcessViewHolder(inflater.inflate(R.layout.sub_item_btn, parent, false), this)

            TYPE_FAQ ->
                ItemFaqViewHolder(inflater.inflate(R.layout.sub_item_faq, parent, false))

            TYPE_BTTNS_INFO ->
                BtnInfosViewHolder(inflater.inflate(R.layout.sub_item_bttns_info, parent, false), this)

            TYPE_IMAGE ->
                ImageViewHolder(inflater.inflate(R.layout.sub_item_img, parent, false))

            else ->
                throw IllegalStateException("Missing impl")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val item = itemList[position]

        if (holder is BtnChoiceViewHolder)
        {
            holder.item = item
            // The button's selected state is true only for the item whose id equals
            // selectedHeaderId.
            holder.btnView?.isSelected = (holder.item?.id == selectedHeaderId)
            holder.fillDataFromAppConfig()
        }
        else if (holder is ItemFaqViewHolder)
        {
            // item.id is the advantage index assigned in buildItems. The safe calls leave the text
            // null if the config is missing.
            holder.headerView?.text = AppConfigEatClub.subPageData?.advantages?.get(item.id)?.header
            holder.textView?.text = AppConfigEatClub.subPageData?.advantages?.get(item.id)?.desciption
        }
        else if (holder is ImageViewHolder)
        {
            holder.itemView.findViewById<ImageView>(R.id.image)?.apply {
                // The monthly subscription is checked first, so if both are active, the monthly
                // image is chosen.
                val res = ResourcesCompat.getDrawable(
                    holder.itemView.context.resources,
                    if (PaymentHelper.hasSubscription("pit_eatclub_subscription_1month")) R.drawable.img_monthly_sub_active
                    else if (PaymentHelper.hasSubscription("pit_eatclub_subscription_1year")) R.drawable.img_yearyl_sub_active
                    else 0
                    , null
                )

                // setImageDrawable is called only when the current drawable does not compare equal
                // to the new one.
                if (drawable != res)
                {
                    setImageDrawable(res)
                }
            }
            // Applies the same image choice to the second image view.
            holder.itemView.findViewById<ScaleFitImageView>(R.id.text_sub_available_02_image)?.apply {
                val res = ResourcesCompat.getDrawable(
                    holder.itemView.context.resources,
                    if (PaymentHelper.hasSubscription("pit_eatclub_subscription_1month")) R.drawable.img_monthly_sub_active
                    else if (PaymentHelper.hasSubscription("pit_eatclub_subscription_1year")) R.drawable.img_yearyl_sub_active
                    else 0
                    , null
                )

                if (drawable != res)
                {
                    setImageDrawable(res)
                }
            }
        }
    }

    // Clears the bound item so a click on a recycled holder cannot change selectedHeaderId.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder)
    {
        if (holder is BtnChoiceViewHolder)
        {
            holder.item = null
        }
    }

    override fun getItemCount(): Int
    {
        return itemList.size
    }

    override fun getItemViewType(position: Int): Int
    {
        return itemList[position].type
    }

    // Queried by the sticky header decoration for each position.
    override fun isHeader(itemPosition: Int): Boolean
    {
        return itemList[itemPosition].isHeader
    }

    // A purchase change can switch between the button layout and the image layout, so the list is
    // rebuilt from scratch.
    override fun onPurchasesUpdated()
    {
        buildItems()
    }

}
