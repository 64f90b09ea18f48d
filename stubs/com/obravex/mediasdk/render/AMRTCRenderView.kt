// Stands in for the media engine's render view (com.obravex.mediasdk is not served): a plain View, no video is drawn.
package com.obravex.mediasdk.render

import android.content.Context
import android.view.View

open class AMRTCRenderView(context: Context) : View(context)
