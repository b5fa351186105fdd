// Replacement for androidx.viewbinding, which the registries here don't serve.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
