// Stand-in for the view accessors that the Kotlin Android Extensions plugin generated from layout
// activity_pc; PCActivity uses only pc_wv.
package kotlinx.android.synthetic.main.activity_pc

import android.app.Activity
import android.webkit.WebView
import ru.ixdanex.cabinet.R

val Activity.pc_wv: WebView
    get() = findViewById(R.id.pc_wv)
