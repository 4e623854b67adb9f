// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: the
// full-screen image screen only inflates it and sets its image, so a plain image view does that
// job; pinch-zoom is left out.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs)
