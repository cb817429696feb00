/*
 * Renders the editor preview into whatever framebuffer is bound. Each pass builds the
 * stage-to-screen transformation, maps the visible stage back into image coordinates, requests
 * that region of the source as a preview texture and draws it. While the color pipette is in edit
 * mode, the same source texture is sampled around the pipette position into a small square preview
 * that goes to ColorPipetteState. When the product has branding, a watermark texture is drawn over
 * the image. Temporary rects and transformations are chained into one RecyclerMark and released
 * together at the end of the pass, and renderToBuffer runs the same pass into an offscreen
 * framebuffer texture.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import kotlin.math.roundToInt

import ly.img.android.IMGLYProduct
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * doOperation draws straight into the bound framebuffer and returns null, so this operation hands
 * no texture on to another operation.
 */
class RoxScreenOperation : RoxGlOperation() {
    companion object {
        // <editor-fold desc="Branding logo bitmap data">
        private const val BRANDING_LOGO_DATA =
            "iVBORw0KGgoAAAANSUhEUgAAA/wAAACNCAMAAAA96YEwAAAAIVBMVEV+fn4GBgZMaXFjY2N4eHg4ODgZGRkmJiYODg5LS0sKCgqY4t97AAAAC3RSTlOA8gCOEbDUwuSf7D4tY80AAA/1SURBVHja7N3hmpo8EEDhpNOZzOT+L/hTXHcWorh8ah/F8/7ZulrLw5EQAW35U/Cx/lD/c7Hpf7a/BQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAI8iVkB9fCDxSn/q4xNZrZf6h/Gi+ACN+h9M68HQX73WKgXUx25Jr5O2jH+gBdTHrif94dk/4x9/Bepjr3SqLJ4jfVg98sMPL6A+djzt86+fNY5/aKf4UYK3fdTHjrWv6lNslxI+xddyMN0F6mOX5JC45QzQWj3oWibG2z7qY0c0Fsd7uuRuYGL5Cy7/oD7249Db9Bw4Zid0rB70+Hk0qBdQH/sgdWIqX8F9cc5X8rZwzIf62I+oZ6bTDV3c2coJx3yoT/190ekU7kn35blcm4/2XqtKRGhECHsB6uNd5WEcUatfdDjva983tNeZ7tbYF1Af75u/ndraVLTM6XmuJ63XEQeAqY83NJy9lf795+Snwq2O+LAH9QvemGVBOY3z4+Av4fWom+r53Z5IROMQEPXxvjzz54nc5eBfj+xcmjO/1Kf+bvKvXb/Zvi/0SlzzRX3q7y2/lkHk9d1LnTd91Mcu8vv4Hi4/3zXiQ57UL9hJ/noxv2f9hcbXO1Af+zje2zP/cKr3EmfeR328Mbsx8cuLvB497xNtrWl5tu2LEtqaBvWfUz+pubvFyn1C/X+YX8tCy8YPnvfJa3wp5LgoUSdK/WfUT1JPylI2cOo/keihee+nK7X7uCnK9aFf7jzaq6+z8evsWtX27Pwi8hH140Cu/1rrpK8Uceo/q3zzumS/H/r1N6uo+Q+WHwR56lpO5iO5NQ7ZMxdM2vnLcDUXJGy+llTKgvr8uFtYry4vXV88n3Nc17G+gbc6Meo/uH6mH3W58p1uI68HHmVN1CVv8u82fr11Ofq4KJk/nhHfauqak+8lizKz/F6N42175frZPi7O9WN9A7c6adR/eH2rya3pifVc3fnALuttLTauf5c717KE6o2/lVlHrQxslt/rRPLf05DyCNrrTFzJP15TV2f5xd+hfm5uYxIfNvBNGz/1rdyZ35vK6jQvhnbJv78Gosm2wbfLsJa30BxCbrGbY/9yHMpbPr+zPWwi0q1ps/5zRzvV/OI9B8n5/nK+vC6vXt8u7dn7V4RcHVHS+LBrqH/PcrS4fBTHFolXJnVR4sbsr618CLxv3/i3DhpeL4ibTxnaNBb7OCt3k9lsT73qlZFdPV+AuRA+q99fvn7u5NP8IJ/EQbkoW11B/f9tPLKbbWK4dWXNWs5l2trgO5IffcsGWweNXkddNjzlA/OPI3ZcGdlzrc4WwmYbVbx+fc3ayw2t3dxSbkWm/j1vh/pa1dwTrP7PLnkUw2V15teOrJ5p9vWyVT3Z8FBrP8T1l9pzz0jK1WoyroeYvx71lD8XSN+gvow721jdqDc8jvr3LYqunMHJxNfj2Hyg0pWZl+aRikm7Y0y9OWiMWWP7Uz7hjGQmvL42k85ecy1vxJvWn9gvo+utEZ76/7F3dkuOqzAQHpdKf7z/A59KMpsONIZK7cWJs+qLrfFiG4cPZCwJ+y9k9GvpQU+OZYZHkyGE4TuHL3jYmFohKTKtCGkiu4mYSKbI5v7Bp5f5Kff4Bdc2U+ZsFqSrjsEjp71ehCLM4xegT0OdxqNQHq2om5nKPAUg3Qy5InycuUrRX4o9uVzwrDJsqnYDSJbK9sY3aPD78+WQkZx+dlczlOTTHdraywHpDWkEK/x8/tAhxUssbud5bHg8q2vx2g8D9Q2dUH8/bWtb/GTZqUmlOxZhnkvQh3ePU3dAxzgM3pRTAMSHEDmkhiLLov+28efgrhxLNR2vtcneb4PBD5sKqs42dwx82Cxsk0GRXOp8pGzIO+oOdBisvhEaeinXhyPbnRH3ulji12nb6cuxCbfRNegDPwfwQMcICGQ9SuoPgAFp0X/X+HNalx0bhfZo8txv0zlW+/PDbFMiA4RoMIdtOJ5oHGvaZyBwihftFSeHmgwxo3kw0nBpm7sCzuZDipdfiD5wJyfscwZvrjJy7NQsSCOMRX8lTt/iXI/snPTmvRp+N+jv5n0wpYpWblPYEpwXeGaL/djgty39aYoX7eZnh9rwjDu/5fgynS2nHKwLBeMWewX6nKcXs2HmGMQLkCQ9PyyL/lqw8fNcD7h+EADi56zIVfSBja+/4InT7J95odPg11OQQt2LfzwrOZSoHCLO8yONLpjrNJl7xeUEPw79rTovQp9n9ol2nJoClp6PVcNJqKjob+WolJH5MFtjuhn3JllkHZDx1ddbdgMse+Y0jpbe1aNrfQ8kpfemP1yf5/GuZ7SAhq7WXN16kyFdDpo9z2HZd7dwXJvN8MuZ85vaau6W0n7YxOOn6nXoY7jTaCQHQD6JCzy9R/aILQX+nb5Hqby4BKXo7yRtEfBB1eQe6vMM8/HvOrtbb0I7+6v1NYEPpfVzuZBXS6CUjzWW4kDsCrGj+bBudkdhX/ZJY2fvnk6G25CnZE6ag5+XYdl3+O1emV+BPoSRwO6/boAbtsZd0eQdu26AS98Xiv5WenY6RcuTe4j2W9FfLByVGY/oXQVCXkJO8EMhZ5QeLOseR8jaM2+du56Mlq1SV5zI4S4b8Md8Z8NFRGD7GvTRWjrx7svMMDiqpFEVP0QrMdq7sxT9rRBCmLsa9+4hRytus6sh5eGe/CDHfruFaW6zxAJZrSniPhPMG5Urd1m+1P2qgzRyElOKF8d/0W3ySvRx4f7SVDmG4clow/rTEEOZkU8JVVjR38rJbnfGnq+E5Wv6x0x+7guyoYkJN/ak3sXBpTypHBaDKmf8Br582Sime8i+A+Qm89N6/EiivwJ9bi7FIOMBbtMbbtCOMBOKwcc35qK/Fp6zZRsJksYmjV2VLNl7cJ230MTUFbgw5imEuvDMorbtO9zANwl3t+1vrDoQn7gt/Cz+iz+RR3cN+t2IQMtNqbazuR4ODFV1a3CoUQIpBn/RPxUi6eEn1l84d2les6CAlYs3lPjMFOj0bp6Twe/kUSI88M5AurDnTrxpsTcbG+dbyp6QOM1edD5tStSajyvzi9Afm09Wqb4YxZO4QGweHZm+Ff09fRPkHkwjQUDMD4gUCdoO/mYq5AoiU3B6jzDek7sU8PATIe9ElTN+2Om9sdnhh3JMR9D5Ll2KlwQu7MPpM2aMExrgPIpt4bXnKeJB5yz6e/p49NOTt7pgFhjYpraM9RNfyEOzXpG0hQ0a/GwZEoSZrBMORsr4A4W02BubhP/Ntd861MhQlVO8BBP1T6c/sHP4cTaDnx1p85UFPPhxnBd9EtPHeuzm2etukPKmh3XX9UIw0qr9uZUNW4vJFVuGRA1sm42q5534lFPeQfjPjQ03xsKlDss+3wG1YvncJej3DWYKFjTAeRS3VcwmVHbZ40V/Q985389asV0Ithv8GwSxGPywr8OewG/sYMKuvqibTykLXzCVsrHZ42dv7tSfloOJCzSFX4H+MI4bmHKODyJ9ixQATb0phTMNaBFv0d/QpwDEQrlfCPbO+5e5HWdJHUrzNNrg+NEsnrvD3xYpXsr4ubuBDZitBScvLPv5KrAcUiDy4+lDxnF2zshIbHCs9yCMoD2dwbeiv+bRpCe4lG0WgnHBfBRzjUFbbEMTSHGlXMaHoketV5q+keIl8+5mM9fwHoLCsq+eCvEAiAe/z6ePa4eUKxU0OmW1cOYOtErwK/ob2990vBaZyrspkb/xSjg2vszNFoPfaP5w/hSWNO+jstNXyPobKV64DU2qb+/gx2Gw7JC0bjHkGJa2K9DvkaCJCRWatQkQYD0QcdRwND+aw4o+iSWGkDuFGhmtUQBo/8HWhfHdJPgBvtAWu/cbjsRKC6PuBVEv0eMd/DYzU0GTkq0UnVuJ5xjWcboC/3T60AHp9K4tr4vlVNJfnjcERH4/DyLpbfDNP35M2lH0d8KviiTEECFHAGhv/HmWBFErg1S70Qa3llinyWspRADggR8rQbHrKO0XgiZ1Naz6kBf8dtvE9tDdlCclLCXb7mcpXtlwVg4Fo2t8MH3I6J35PZ2Gb3aS2iF9oL+NaaIoQC1Ff6MMmH8Dl7U7R0/qZV/wxvhyrs5TfX+hjiOgrcyYUoaXrwRhdUfZcBLhQxfTF27JSDRkw0+iO6/YLCqWKMfBn0sf8pELIc8FESGQQxIOSYv+Uqik6cJyc8+gXI9lv8jFTMh48PNKTUYK3EgHHBXb7zTyQag8T/GfnbVR2PGsicJTbhNXo/xxz1+pB58GoWBUFB9Ln0unN4E4H+AOyCe45DSBXIv+VsjvUFt/kk3X2ZySavTNJorDkTiHmnJ4CSmK+DUvUMgev3Tntueh3fm8P33gUpn+PsUr+SfRCbmUQsH4Zf7R9CEB2rlRiHFEGtDZHKX2PwNq+VP0of0Kg823WOle4Co3CyaS6hZohr9I8EPjOKPD42nPQ6bv+jRZf6SVYDi6oYMivyLQcNPk+vYpXhLUS8/xO4fiuPX0g+kzap4ceF99dzk2tFIavziYcTSXn6L/1uxvnZufCwtGa3agnTEcKoanBU+lQPoDoUT7XsxvSPOD1cbzN6XKDbjpynC34X6o61iPeFAvneJHU5LPnR78Ppc+JOrurkkF6Rbhgv0s4s+Z0uK3DKUWEeaoqit5fMmn6L+jnC0qWvh3Y4o+T06uqquy7FrHzJQ+weTOx98KOusoia81QaIs6bqeufaVo8S0u5ABCeqjCldMRP1eaY6HQTk7Hqftjvkc+h+iov+m9Nxc+aTIe/L3Jij9Lyr6pb+ULcIT82+ImUimZt6PLBX90uUExrkw/Ywfqx4Kf9EvXXve1/amH8rCX/SL/nfIwHid4QH8rfAX/aL/zfM+O11CHa9/lop+6bvmfRIUtITBL/xFv+h/p7cXiQw69QNZTfyKftG/vtqMsWJl9CxXUwt/0S/6l1fSQ5+o/dr9nM385OU/vfAX/dIlhYTkCPsVFjElVnDSU2LhL/pF//KyY6rQs9TPuJfKH/z+Uyr6pUvKg9ljdVSbrcHG0iMr/EW/dGVJqro/FtA53L/08gZ644LGrbRU9EvXFwdvbfLSRVV7fZVaqeiXrix252LT+E2NonE8VAs6i37pW9TZc7E+1yNRKnov+ykV/dLFxVkceF9Rzt/pJukV6yn6pS9b5gXDHw0PflqPeUW/9P0+H/GXd5vGnb+0Suso+qXv1SOrU7w935jtxy91KxdP0S99uc9Hvb2+ctsef+pRWR1Fv/TNMvocgcQNvLRav130S18t7eCDf5S/p+iXvlsC+N3nG2ra9y8oi/4/rWgu1CfaUdO+ol/6doF9z7+Vr7fol/5FZaslXEW/VLeEUtEvlUqlUqlUKpVKpVLpv/bpgAYAGIZhWFWNP+bzeG0KUQAAAAAAAAAAAAAAAAAAAAA+cWFYw6qr+Xdd0/YYVfV3tSkwyPww6wE2z9kmu1aA2QAAAABJRU5ErkJggg=="
        // </editor-fold>

        private val COLOR_PICKER_COLOR_PADDING = run {
            // Padding in pixels is 7 density-independent units scaled by display density, for
            // example density 3 gives 21 px.
            val appResource = PESDK.getAppResource()
            (7 * appResource.displayMetrics.density).roundToInt()
        }
        /**
         * The preview side is the centre pixel plus the padding on both sides, so density 3 gives
         * 1 + 2 * 21 = 43 px and argbBuffer holds 43 * 43 = 1849 ints.
         */
        private val COLOR_PICKER_PREVIEW_SIZE = 1 + 2 * COLOR_PICKER_COLOR_PADDING
    }

    private val showState: EditorShowState by stateHandlerResolve<EditorShowState>()

    private val colorPipetteState: ColorPipetteState by stateHandlerResolve<ColorPipetteState>()
    override val estimatedMemoryConsumptionFactor: Float = 0f

    /**
     * These GL objects are created through SetupInit delegates, which this class does not define.
     */
    private val screenShape by SetupInit { GlRect() }
    private val offscreenTexture by SetupInit { GlFrameBufferTexture() }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    /**
     * Built on first access, which only happens when a watermark is drawn; UtilBase64Bitmap turns
     * the embedded base64 text into the bitmap that is uploaded to this texture.
     */
    private val brandingTexture by lazy {
        GlImageTexture().apply {
            setBitmap(
                ly.img.android.util.UtilBase64Bitmap().toBmp(BRANDING_LOGO_DATA)
            )
        }
    }

    private val brandingShape by lazy {
        GlRect().apply {
            // The texture window starts as the left half of the bitmap's width at its full height.
            val texRect = MultiRect.obtain(
                0f, 0f,
                brandingTexture.width / 2f, brandingTexture.height.toFloat()
            )
            // For this product value, the window shifts right by its own width, so the right half
            // of the bitmap is used instead.
            if (showState.product == IMGLYProduct.VESDK) {
                texRect.offsetTo(texRect.width, 0f)
            }

            // The window is flipped vertically before it becomes the texture coordinates, and the
            // rect goes back to its pool right after setTexture.
            texRect.flipVertical()
            setTexture(texRect, null, brandingTexture.width, brandingTexture.height)
            texRect.recycle()
        }
    }

    /**
     * The pixel buffers are allocated once and reused on every pass while the pipette is active,
     * so the magnifier allocates nothing per frame.
     */
    private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
    private val rawBitmap =
        GlRawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

    init {
        // Caching is off, so the screen pass runs again every time it is requested.
        canCache = false
    }

    /**
     * Requests only the source area that is visible on the stage, at a sampling tied to the
     * current zoom, then draws it and the optional watermark into the bound framebuffer.
     */
    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        val transformationRecycler = RecyclerMark.obtain()

        // Creates the transformation from stage to screen and chains it into the recycler.
        val canvasTransformation = showState.obtainCanvasTransformation().also {
            // Linking the new object after the current tail lets one recycle() call on the mark at
            // the end release everything obtained during this pass.
            transformationRecycler.last.alsoRecyclable = it
            transformationRecycler.last = it
        }

        // The stage rect is registered in the recycler on creation, so it is freed together with
        // the transformations.
        val stageSize = MultiRect.obtainIn(
            transformationRecycler, 0, 0, showState.getStageWidth(), showState.getStageHeight()
        )

        val canvasTransformationInv = canvasTransformation.obtainInvertedIn(
            transformationRecycler
        )

        // apply mutates stageSize in place, so imageChunk and stageSize are the same object, and
        // from here on it holds image coordinates, not stage size.
        val imageChunk = stageSize.apply {
            // Stage rect projected into the source to get the needed area of the image.
            mapRectWith(canvasTransformationInv)

            // At this point the chunk coordinates are float, so extend them to whole pixels.
            roundOut()
        }

        // ----------------------------------------------------------------------------------------------------
        // 1. Request the source texture

        val request = Request.generateSourceRequest(requested)
        // The sampling is the inverse of the canvas scale passed through butMin(1f); for example a
        // scale of 0.25 gives 1 / 0.25 = 4 before that call.
        request.apply {
            // First set the flag that we need a preview.
            setIsPreviewMode(true)
            // Define the stage chunk of the image
            region = imageChunk
            // Define the quality we need
            sourceSampling = (1f / canvasTransformation.scale).butMin(1f)
        }

        // The request is recycled as soon as the texture is returned, since nothing later in the
        // pass reads it.
        val texture = requestSourceAsTexture(request)
        request.recycle()

        // The pipette reads the source texture before anything is drawn, so the magnifier samples
        // image pixels and never the watermark.
        updateMagnifierIfNeeded(texture)

        // ----------------------------------------------------------------------------------------------------
        // 2. Render source texture to the screen

        screenShape.setShapeInViewport(imageChunk, canvasTransformation)
        // The shape is enabled with the program before the image uniform is set, and it is
        // disabled after drawing, so the watermark draw can reuse the same program.
        screenShape.enable(shapeDrawProgram)
        shapeDrawProgram.setUniformImage(texture)

        // Render the image
        screenShape.draw()

        screenShape.disable()

        // The watermark rect is in stage pixels: one sixth of the texture width and one third of
        // its height, multiplied by uiDensity.
        if (showState.product.hasBranding()) {
            // ----------------------------------------------------------------------------------------------------
            // 3. Render branding watermark

            val brandingShapeRect = MultiRect.obtain(
                0f, 0f,
                brandingTexture.width / 6f * uiDensity,
                brandingTexture.height / 3f * uiDensity
            )
            // With uiDensity 2, the watermark sits 24 px in from both axes of the stage origin and
            // is W / 3 wide for a bitmap of width W.
            brandingShapeRect.offset(
                12f * uiDensity,
                12f * uiDensity
            )

            // Chain the rect into the recycler so it is recycled together with it.
            transformationRecycler.apply {
                // The rect is chained into the recycler rather than recycled here because setShape
                // below still reads it.
                last.alsoRecyclable = brandingShapeRect
                last = brandingShapeRect
            }

            // Passing the stage size sets the pixel space in which brandingShapeRect is placed.
            brandingShape.setShape(
                brandingShapeRect, null,
                showState.getStageWidth(), showState.getStageHeight()
            )

            brandingShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(brandingTexture)
            brandingShape.draw()
            brandingShape.disable()
        }

        // Recycling the mark releases the transformation, its inverse, the stage/image rect and
        // the watermark rect, if one was created.
        transformationRecycler.recycle()

        // The result is already in the bound framebuffer, so no texture is returned.
        return null
    }

    /**
     * Does nothing unless the pipette is in edit mode; otherwise it refreshes the pipette preview
     * and color from the given texture.
     */
    private fun updateMagnifierIfNeeded(texture: GlTexture) {
        if (colorPipetteState.isInEditMode()) {
            // The dirty flag is read and cleared on every pass in edit mode, so a pending color
            // pick is taken exactly once.
            val updateColor = colorPipetteState.getAndRemoveColorDirtyFlag()
            // copyToRaw needs a framebuffer texture. Any other texture is first copied into a new
            // linear-filtered one, which is released once its pixels are read.
            val workTexture =
                texture as? GlFrameBufferTexture
                    ?: GlFrameBufferTexture().apply {
                        // The temporary copy uses linear filtering before it receives the source
                        // pixels.
                        setBehave(GLES20.GL_LINEAR)
                        copyFrom(texture)
                    }

            // The y coordinate is flipped against the texture height before the window is centred.
            // For example, height 1000, positionY 100 and padding 14 give round(899) - 14 = 885,
            // and positionX 50.4 gives 50 - 14 = 36.
            workTexture.copyToRaw(
                rawBitmap,
                colorPipetteState.positionX.roundToInt() - COLOR_PICKER_COLOR_PADDING,
                (workTexture.height - 1f - colorPipetteState.positionY).roundToInt() - COLOR_PICKER_COLOR_PADDING,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )
            // Only the temporary copy is released; a framebuffer texture passed in by the caller
            // stays alive.
            if (workTexture !== texture) workTexture.releaseGlContext()

            // The raw pixels are unpacked into the reused int buffer and handed to the state as a
            // square preview of COLOR_PICKER_PREVIEW_SIZE per side.
            rawBitmap.copyToBitmapBuffer(argbBuffer)
            colorPipetteState.setPreview(
                argbBuffer, COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE
            )

            // A pending pick takes the color directly from the preview; without one, the state
            // only updates its smoothed color.
            if (updateColor) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    /**
     * Runs the screen pass with a fresh preview request while recording into offscreenTexture, and
     * returns that same texture on every call.
     */
    fun renderToBuffer(): GlFrameBufferTexture {
        val frameBufferTexture = offscreenTexture

        try {
            // Recording must start before doOperation so that its draws land in the offscreen
            // texture and not on screen.
            frameBufferTexture.startRecord(true, 0)
            val request = Request.obtain()
            request.setIsPreviewMode(true)
            doOperation(request)
            request.recycle()
        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so the caller still gets the texture, holding
            // whatever was drawn before the failure.
            e.printStackTrace()
        } finally {
            // stopRecord is in finally so that recording also ends when doOperation throws.
            frameBufferTexture.stopRecord()
        }

        return frameBufferTexture
    }

    /**
     * This override only widens the visibility to public, so callers outside the operator can mark
     * the screen pass dirty.
     */
    public override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
