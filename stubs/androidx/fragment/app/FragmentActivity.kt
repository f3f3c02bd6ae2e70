// Stand-in for androidx fragment's FragmentActivity (androidx.fragment.app).
package androidx.fragment.app

import android.app.Activity

/** An activity base type; the callers use only plain Activity methods. */
open class FragmentActivity : Activity()
