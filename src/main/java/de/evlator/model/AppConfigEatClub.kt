/*
 * Parses the app's own sections of Firebase Remote Config into companion-object state that other
 * code reads statically. readConfig runs the base read and then four parsers in turn. Each parser
 * fetches one JSON string by key, walks it with JsonReader and catches its own exceptions, so a
 * broken section does not stop the others. Magazines, the slider, external content, static pages
 * and subscription page data are kept in shared mutable companion fields, and the lookup helpers
 * scan those lists linearly.
 */
package de.evlator.model

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.lorvanix.eatclub.R
import de.evlator.data.ExternalContent
import de.evlator.data.MagazineInfo
import de.evlator.data.MagazineSlider
import de.evlator.data.StaticPage
import de.evlator.jsonx.JsonReader

class AppConfigEatClub : AbstractAppConfig() {
   companion object {
      /**
       * Reassigned on every readSubscriptionPage call. It stays null when that section is missing,
       * is not an object, or fails to parse.
       */
      var subPageData: SubPageData? = null
         private set
      /**
       * Overwritten only when a complete slider is parsed, so a slider from an earlier read
       * survives a later config that lacks one.
       */
      @JvmField var magazineSlider: MagazineSlider? = null

      /**
       * Cleared and refilled only when the config holds the magazines array. A missing key keeps
       * the previous entries.
       */
      @JvmField val magazines: MutableList<MagazineInfo> = mutableListOf()
      /**
       * Replaced only when the externalContent array is present. Otherwise the earlier contents
       * are kept.
       */
      @JvmField val externalContent: MutableList<ExternalContent> = mutableListOf()

      /**
       * Returns the first entry whose contentId matches, or null if none does.
       */
      @JvmStatic fun getExternalContentById(id: String): ExternalContent? {
         for (ec in externalContent) if (ec.contentId == id) return ec
         return null
      }

      /**
       * The result follows the slider's id order, not the order of magazines: ids [b, a] against
       * magazines [a, b] give [b, a]. Ids with no matching magazine are dropped. A null slider or
       * an empty magazines list yields an empty list.
       */
      @JvmStatic fun getMagazineSliderContent(slider: MagazineSlider?): List<MagazineInfo> {
         val list = mutableListOf<MagazineInfo>()
         if (magazines.size > 0 && slider != null) {
            for (mid in slider.magazineIds) for (m in magazines) if (m.magazineId == mid) list.add(m)
         }
         return list
      }

      @JvmStatic fun getMagazineById(magazineId: String): MagazineInfo? {
         for (m in magazines) if (m.magazineId == magazineId) return m
         return null
      }

      class Advantage {
         lateinit var header: String
         lateinit var desciption: String
      }

      class SubPageBtn {
         var textPre: String? = null
         var textMain: String? = null
         var textPost: String? = null

         companion object {
            /**
             * The caller must already have opened the object and closes it afterwards, so this
             * reads only the object's fields. It returns null when all three texts are null or
             * blank, or when reading throws.
             */
            fun fromReader(reader: JsonReader): SubPageBtn? {
               try {
                  var preText: String? = null
                  var mainText: String? = null
                  var postText: String? = null

                  while (reader.hasNext()) {
                     when (reader.nextName()) {
                        "preText" -> preText = reader.optString(null)
                        "mainText" -> mainText = reader.optString(null)
                        "postText" -> postText = reader.optString(null)
                        else -> reader.skipValue()
                     }
                  }

                  if (preText.isNullOrBlank() && mainText.isNullOrBlank() && postText.isNullOrBlank()) return null
                  return SubPageBtn().also {
                     it.textPre = preText
                     it.textMain = mainText
                     it.textPost = postText
                  }
               }
               catch (ex: Throwable) {
                  ex.printStackTrace()
               }
               return null
            }
         }
      }

      class SubPageData {
         @JvmField var backgroundImage: String? = null
         @JvmField var bulletPointsHeadline: String? = null
         @JvmField var bulletPoints = mutableListOf<String>()
         @JvmField var advantages = mutableListOf<Advantage>()
         @JvmField var btnSubYearly: SubPageBtn? = null
         @JvmField var btnMonthly: SubPageBtn? = null
         @JvmField var btnBuy: SubPageBtn? = null
         @JvmField var subTextYearly1: String? = null
         @JvmField var subTextYearly2: String? = null
      }

      @JvmField var imprint: StaticPage? = null
      @JvmField var aboFaq: StaticPage? = null
      @JvmField var privacy: StaticPage? = null
      @JvmField var aboutUs: StaticPage? = null

      /**
       * Remote Config key whose value is the subscription page JSON object.
       */
      private const val ARG_SUBSCRIPTION_PAGE = "PIT_subscriptionpage_config"

      /**
       * Top-level key of the magazines JSON. The three constants below name fields inside that
       * object.
       */
      private const val ARG_MAGAZINES_OBJECT: String = "PIT_magazines"
      private const val ARG_SLIDER_NAME: String = "slider_name"
      private const val ARG_SLIDER_ENTRIES: String = "slider_entries"
      private const val ARG_MAGAZINES_DATA: String = "magazines"

      /**
       * Top-level key for the static pages JSON. Its staticPages field holds the page array.
       */
      private const val ARG_STATIC_PAGES_OBJECT: String = "PIT_static_pages"
      private const val ARG_STATIC_PAGES_DATA: String = "staticPages"

      private const val ARG_EXTERNAL_CONTENT_OBJECT: String = "PIT_external_content"
      private const val ARG_EXTERNAL_CONTENT_DATA: String = "externalContent"
   }

   /**
    * Each section parser swallows its own exceptions, so this returns normally even when sections
    * are malformed.
    */
   override fun readConfig(firebaseRemoteConfig: FirebaseRemoteConfig) {
      super.readConfig(firebaseRemoteConfig)
      readExternalContent(firebaseRemoteConfig)
      readMagazines(firebaseRemoteConfig)
      readStaticPages(firebaseRemoteConfig)
      readSubscriptionPage(firebaseRemoteConfig)
   }

   private fun readSubscriptionPage(remoteConfig: FirebaseRemoteConfig) {
      // Cleared before parsing so that a missing or failed section leaves null rather than stale
      // data.
      subPageData = null
      try {
         val data = remoteConfig.getString(ARG_SUBSCRIPTION_PAGE)
         val r = JsonReader(data)
         if (!r.optBeginObject()) return

         val cfgData = SubPageData()
         while (r.hasNext()) {
            val name = r.nextName()
            when (name) {
               "headline" -> cfgData.bulletPointsHeadline = r.optString(null)
               "bullet_points" -> {
                  if (!r.optBeginArray()) continue
                  while (r.hasNext()) {
                     val bullet = r.optString(null)
                     // Null bullets are skipped rather than stored.
                     if (bullet != null) cfgData.bulletPoints.add(bullet)
                  }
                  r.endArray()
               }
               "advantages" -> {
                  if (!r.optBeginArray()) continue
                  while (r.hasNext()) {
                     if (!r.optBeginObject()) continue
                     var header: String? = null
                     var desc: String? = null
                     while (r.hasNext()) {
                        when (r.nextName()) {
                           "advantage" -> header = r.optString(null)
                           "description" -> desc = r.optString(null)
                           else -> r.skipValue()
                        }
                     }
                     r.endObject()
                     // An advantage lacking either a header or a description is dropped, but only
                     // after its object has been fully consumed.
                     if (header.isNullOrBlank() || desc.isNullOrBlank()) continue
                     cfgData.advantages.add(Advantage().apply { this.header = header; desciption = desc })
                  }
                  r.endArray()
               }
               "background_image" -> cfgData.backgroundImage = r.optString(null)
               "call_to_action_month" -> if (r.optBeginObject()) { cfgData.btnMonthly = SubPageBtn.fromReader(r); r.endObject() }
               "call_to_action_year" -> if (r.optBeginObject()) { cfgData.btnSubYearly = SubPageBtn.fromReader(r); r.endObject() }
               "price_info_discount_year" -> cfgData.subTextYearly1 = r.optString(null)
               "price_info_price_year" -> cfgData.subTextYearly2 = r.optString(null)
               else -> r.skipValue()
            }
         }
         r.endObject()
         // Published only after the whole object has been read. An exception midway leaves
         // subPageData null.
         subPageData = cfgData
      }
      catch (ex: Throwable) {
         ex.printStackTrace()
      }
   }

   /**
    * The four page fields are not reset first, so a page missing from a new config keeps its
    * previous value.
    */
   private fun readStaticPages(remoteConfig: FirebaseRemoteConfig) {
      try {
         val data = remoteConfig.getString(ARG_STATIC_PAGES_OBJECT)
         val r = JsonReader(data)
         if (!r.optBeginObject()) return

         while (r.hasNext()) {
            val name = r.nextName()
            if (name == ARG_STATIC_PAGES_DATA) {
               if (!r.optBeginArray()) continue
               while (r.hasNext()) {
                  // Entries that StaticPage.fromReader rejects are skipped.
                  val page = StaticPage.fromReader(r) ?: continue

                  // Ids compare case-insensitively. A page matching none of the four ids is
                  // dropped, and a later page with the same id replaces an earlier one. Each kept
                  // page also gets its nav resource id.
                  if ("impressum".equals(page.id, true)) {
                     imprint = page
                     page.navResId = R.id.nav_imprint
                     continue
                  }
                  if ("ueberuns".equals(page.id, true)) {
                     aboutUs = page
                     page.navResId = R.id.nav_about_us
                     continue
                  }
                  if ("privacy".equals(page.id, true)) {
                     privacy = page
                     page.navResId = R.id.nav_privacy
                     continue
                  }
                  if ("abofaq".equals(page.id, true)) {
                     aboFaq = page
                     page.navResId = R.id.nav_subscription_faq
                     continue
                  }
               }
               r.endArray()
            } else {
               r.skipValue()
            }
         }
         r.endObject()
      }
      catch (ex: Throwable) {
         ex.printStackTrace()
      }
   }

   private fun readExternalContent(remoteConfig: FirebaseRemoteConfig) {
      try {
         val data = remoteConfig.getString(ARG_EXTERNAL_CONTENT_OBJECT)
         val r = JsonReader(data)
         if (!r.optBeginObject()) return
         while (r.hasNext()) {
            val name = r.nextName()
            if (name == ARG_EXTERNAL_CONTENT_DATA) {
               if (!r.optBeginArray()) continue
               // Entries are collected into a local list first, so the shared list is swapped only
               // after the array has been read without error.
               val list = mutableListOf<ExternalContent>()
               while (r.hasNext()) {
                  // Entries that fromReader rejects are skipped.
                  list.add(ExternalContent.fromReader(r) ?: continue)
               }
               r.endArray()
               externalContent.clear()
               externalContent.addAll(list)
            } else {
               r.skipValue()
            }
         }
         r.endObject()
      }
      catch (ex: Throwable) {
         ex.printStackTrace()
      }
   }

   private fun readMagazines(remoteConfig: FirebaseRemoteConfig) {
      try {
         val data = remoteConfig.getString(ARG_MAGAZINES_OBJECT)
         val r = JsonReader(data)
         if (!r.optBeginObject()) return

         // Local state shared between the slider_name and slider_entries branches of the loop
         // below.
         var sliderName: String? = null
         val sliderEntries = mutableListOf<String>()

         while (r.hasNext()) {
            when (r.nextName()) {
               ARG_SLIDER_NAME -> sliderName = r.optString(null)

               ARG_SLIDER_ENTRIES -> {
                  if (!r.optBeginArray()) continue
                  while (r.hasNext()) {
                     // Null entries are skipped.
                     sliderEntries.add(r.optString(null) ?: continue)
                  }
                  r.endArray()
                  // The slider is built while slider_entries is read, so slider_name must come
                  // earlier in the object. Both must be non-empty, or no slider is set.
                  if (sliderName.isNullOrBlank() || sliderEntries.size <= 0) continue
                  val slider = MagazineSlider(sliderName)
                  slider.magazineIds.addAll(sliderEntries)
                  magazineSlider = slider
               }

               ARG_MAGAZINES_DATA -> {
                  if (!r.optBeginArray()) continue
                  val list = mutableListOf<MagazineInfo>()
                  while (r.hasNext()) {
                     // Entries that MagazineInfo.fromReader rejects are skipped. The shared list
                     // is replaced only after the whole array has been read.
                     list.add(MagazineInfo.fromReader(r) ?: continue)
                  }
                  r.endArray()
                  magazines.clear()
                  magazines.addAll(list)
               }

               else -> r.skipValue()
            }
         }
         r.endObject()
      }
      catch (ex: Throwable) {
         ex.printStackTrace()
      }
   }
}
