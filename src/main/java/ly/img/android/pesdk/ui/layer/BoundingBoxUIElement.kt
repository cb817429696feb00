/*
 * Builds a rectangular frame from four touchable corner pieces, each tagged with its own id. Four
 * straight lines join the corners, leaving a gap next to each corner. Everything is created once
 * in the constructor. onSize moves the three size-dependent corners and recomputes each line's
 * endpoints from the corners' current local bounds. The reported world width and height include
 * padding around the content.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * A Bounding Box which surround the size of other [UIElement] with dynamic width and height
 */
@MainThread
open class BoundingBoxUIElement : UIGroupElement() {
    private val lines: List<LineUIElement>
    private val edgeTopLeft: TouchableUIElement
    private val edgeTopRight: TouchableUIElement
    private val edgeBottomLeft: TouchableUIElement
    private val edgeBottomRight: TouchableUIElement

    init {
        edgeTopLeft = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT).also { it.id = ELEMENT_TOP_LEFT }.alsoAddTo(elements)
        edgeTopRight = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT).also { it.id = ELEMENT_TOP_RIGHT }.alsoAddTo(elements)
        edgeBottomLeft = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT).also { it.id = ELEMENT_BOTTOM_LEFT }.alsoAddTo(elements)
        edgeBottomRight = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT).also { it.id = ELEMENT_BOTTOM_RIGHT }.alsoAddTo(elements)

        lines = List(4) {
            LineUIElement(thicknessInDp = LINE_THICKNESS_IN_DP)
        }.alsoAddTo(elements)

        // Fits two corners plus two gaps per axis; e.g. at density 2 the two 5 dp gaps add 20 px
        // on top of twice the scaled corner width.
        minWorldWidth = (EdgeUIElement.EDGE_WIDTH_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        minWorldHeight = (EdgeUIElement.EDGE_HEIGHT_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity

        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
    }

    /**
     * Only the getter adds the padding of 8 dp per side: a stored 100 at density 2 reads as 132.
     * The setter stores the given value unchanged, so a value written reads back larger by the
     * padding.
     */
    override var worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldWidth = value
        }

    override var worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldHeight = value
        }

    /**
     * Corners must be placed before the lines read their bounds; the top-left corner is not moved
     * here and keeps its current position.
     */
    override fun onSize(width: Float, height: Float) {
        edgeTopRight.x = width
        edgeTopRight.y = 0f
        edgeBottomRight.x = width
        edgeBottomRight.y = height
        edgeBottomLeft.x = 0f
        edgeBottomLeft.y = height

        lines[0].also { line ->
            val bound1 = edgeTopLeft.obtainLocalBounds()
            val bound2 = edgeTopRight.obtainLocalBounds()

            // Runs along the corners' top edge between the inner sides of the top corners, inset
            // by the gap at each end.
            line.setPos(
                    bound1.right + EDGE_LINE_GAP_IN_DP * uiDensity, bound1.top,
                    bound2.left - EDGE_LINE_GAP_IN_DP * uiDensity, bound2.top,
                    LineUIElement.ThicknessDirection.TOP
            )

            // Bounds come from a pool and are recycled once the endpoints are set.
            bound1.recycle()
            bound2.recycle()
        }

        lines[1].also { line ->
            val bound1 = edgeBottomLeft.obtainLocalBounds()
            val bound2 = edgeBottomRight.obtainLocalBounds()

            line.setPos(
                    bound1.right + EDGE_LINE_GAP_IN_DP * uiDensity, bound1.bottom,
                    bound2.left - EDGE_LINE_GAP_IN_DP * uiDensity, bound2.bottom,
                    LineUIElement.ThicknessDirection.TOP
            )
            bound1.recycle()
            bound2.recycle()
        }

        lines[2].also { line ->
            val bound1 = edgeTopLeft.obtainLocalBounds()
            val bound2 = edgeBottomLeft.obtainLocalBounds()

            // Vertical line on the corners' left edge, from below the top-left corner to above the
            // bottom-left one.
            line.setPos(
                    bound1.left, bound1.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                    bound2.left, bound2.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP
            )
            bound1.recycle()
            bound2.recycle()
        }

        lines[3].also { line ->
            val bound1 = edgeTopRight.obtainLocalBounds()
            val bound2 = edgeBottomRight.obtainLocalBounds()

            // Goes from above the bottom-right corner up to below the top-right one, the reverse
            // order of the left line, along the right edge.
            line.setPos(
                    bound2.right, bound2.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                    bound1.right, bound1.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP
            )

            bound1.recycle()
            bound2.recycle()
        }
    }

    companion object {
        @JvmStatic
        val ELEMENT_TOP_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_TOP_RIGHT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_RIGHT = UIGroupElement.generateID()

        @JvmStatic
        val PADDING_IN_DP = 8f

        @JvmStatic
        val EDGE_LINE_GAP_IN_DP = 5f

        @JvmStatic
        val LINE_THICKNESS_IN_DP = 2f
    }
}
