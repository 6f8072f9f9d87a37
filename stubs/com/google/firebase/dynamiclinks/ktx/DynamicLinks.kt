// Stand-in for Firebase Dynamic Links KTX (Firebase.dynamicLinks): the dynamic-links instance of the Firebase object.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
