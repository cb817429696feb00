/*
 * Extends the corner-and-line bounding box with two short touchable handles, one centred on each
 * vertical side. Both handles share the ELEMENT_ADJUST id, so a touch on either side is reported
 * the same way. onSize lets the base class lay out corners and lines first, then re-centres the
 * handles.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import kotlin.jvm.JvmField

/**
 * A central resize anchor to resize a UI element in both directions.
 *
 */
@MainThread
class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {
    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f

        @JvmField
        val ELEMENT_ADJUST = UIGroupElement.generateID()
    }

    protected val adjusterLines: List<LineUIElement>

    init {
        adjusterLines = List(2) {
            LineUIElement(EdgeUIElement.EDGE_COLOR, LINE_THICKNESS_IN_DP * 2f)
                    .also {
                        it.width = LINE_LENGTH_IN_DP * uiDensity
                        it.touchable = true
                        it.visible = true
                        // Pivot of the bounding box itself, not of the line
                        relativePivot[0] = 0.5f
                        relativePivot[1] = 0.5f
                        it.rotation = 90f
                    }
        }.alsoAddTo(elements)

        // Raises the minimum height by one handle length, e.g. 28 dp at density 2 adds 56.
        minHeight += LINE_LENGTH_IN_DP * uiDensity
        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        adjusterLines[0].also { line ->
            line.x = LINE_THICKNESS_IN_DP / 2f
            // Centres the handle on the side: with a handle width of 56 and height 200, y = 100 -
            // 28 = 72.
            line.y = height / 2f - line.width / 2f
        }
        adjusterLines[1].also { line ->
            line.x = LINE_THICKNESS_IN_DP / 2f + width
            line.y = height / 2f - line.width / 2f
        }
    }
}
