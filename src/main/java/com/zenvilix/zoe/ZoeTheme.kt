/*
 * Holds two fixed palettes, dark and light, and builds the current one on demand from two string
 * preferences in the "zoe" store: "theme" picks the base and "colour" names an optional hue.
 * palette() reads both on every call. It returns a tinted copy only when the name matches a hue
 * and ZoePrefs.isPro is true. That copy carries the hue's five metal shades, hue-driven strokes
 * and two colour-matrix filters from wash(). Otherwise the shared base object comes back as is,
 * and the setters take effect on the next palette() call.
 */
package com.zenvilix.zoe

import android.content.Context

/**
 * Two looks: obsidian (dark, the default) and marble (light). Every
 * gradient, tile icon and status colour is looked up here, so a new
 * flavour is a new palette.
 */
object ZoeTheme {

    /**
     * A plain holder with no copy logic, so palette() rebuilds tinted variants field by field. A
     * new field must therefore be added there as well as to both base palettes. The two filter
     * fields default to null and stay null in the untinted looks.
     */
    class Palette(
        val light: Boolean,
        val bgColor: Int,
        val bgRes: Int,
        val metal: IntArray,       // one colour per entry of metalStops
        val metalStops: FloatArray,
        val edge: Int,
        val buttonText: Int,
        val buttonStroke: Int,
        val text: Int,
        val textDim: Int,
        val halo: Int,
        val panelFill: Int,
        val panelStroke: Int,
        val track: Int,
        val trackStroke: Int,
        val amber: Int,
        val red: Int,
        val green: Int,
        val calm: Int,
        val chipOnFill: Int,
        val chipOnText: Int,
        val icons: Map<String, Int>,
        val iconFilter: android.graphics.ColorMatrixColorFilter? = null,
        val bgFilter: android.graphics.ColorMatrixColorFilter? = null
    )

    /**
     * Gradient positions from 0 to 1. Every metal array here has five colours to line up with
     * these five stops, and palette() reads m[0], m[1] and m[3].
     */
    private val STOPS = floatArrayOf(0f, 0.3f, 0.5f, 0.75f, 1f)

    // the dark look (obsidian)
    private val DARK = Palette(
        light = false,
        bgColor = 0xFF0B0B0D.toInt(),
        bgRes = R.drawable.zoe_screen_bg,
        metal = intArrayOf(0xFFF7F8FA.toInt(), 0xFFB4BAC2.toInt(), 0xFFEEF0F3.toInt(), 0xFF8A9099.toInt(), 0xFFDCE0E5.toInt()),
        metalStops = STOPS,
        edge = 0xFF050506.toInt(),
        buttonText = 0xFF1A1C20.toInt(),
        buttonStroke = 0xFF50555C.toInt(),
        text = 0xFFE6E8EB.toInt(),
        textDim = 0xFFA9AFB7.toInt(),
        halo = 0xFF000000.toInt(),
        panelFill = 0xC0121418.toInt(),
        panelStroke = 0xFF6A7079.toInt(),
        track = 0xFF1A1C21.toInt(),
        trackStroke = 0xFF50555C.toInt(),
        amber = 0xFFE0B070.toInt(),
        red = 0xFFE57373.toInt(),
        green = 0xFF8FD19E.toInt(),
        calm = 0xFFB8C4D0.toInt(),
        chipOnFill = 0xFFC9CED6.toInt(),
        chipOnText = 0xFF101214.toInt(),
        icons = mapOf(
            "tracker" to R.drawable.ic_tile_tracker,
            "camera" to R.drawable.ic_tile_camera,
            "audio" to R.drawable.ic_tile_audio,
            "router" to R.drawable.ic_tile_router,
            "unknown" to R.drawable.ic_tile_unknown,
            "other" to R.drawable.ic_tile_other,
            "phone" to R.drawable.ic_tile_phone,
            "gear" to R.drawable.ic_gear
        )
    )

    /**
     * A colour matrix that keeps the source LUMINANCE but maps it onto
     * one hue. `base` is the floor, `gain` lets each channel scale with
     * its share of the colour, `lift` adds a constant offset toward the hue.
     */
    private fun wash(colour: Int, base: Float, gain: Float, lift: Float): android.graphics.ColorMatrixColorFilter {
        // Swatch channels are normalised to 0..1; for example, a pure red swatch gives t = (1, 0,
        // 0).
        val t = floatArrayOf(android.graphics.Color.red(colour) / 255f,
            android.graphics.Color.green(colour) / 255f,
            android.graphics.Color.blue(colour) / 255f)
        // Uses the Android ColorMatrix layout: four rows of five (R, G, B, A, offset), row-major,
        // and entries left at zero drop that input.
        val m = FloatArray(20)
        for (i in 0..2) {
            // This is the per-channel scale of the luminance. With the dark icon settings (0.12,
            // 1.15, 0.06) and t = (1, 0, 0), red gets s = 1.27 and green and blue 0.12, so a grey
            // input of 128 becomes about (178, 15, 15).
            val s = base + t[i] * gain
            m[i * 5]     = s * 0.299f // red in    -> luminance
            m[i * 5 + 1] = s * 0.587f // green in
            m[i * 5 + 2] = s * 0.114f // blue in
            // The offset is in 0..255 units, so a lift of 0.38 on a full channel adds about 97
            // even to black pixels.
            m[i * 5 + 4] = lift * t[i] * 255f // offset toward the hue
        }
        // Index 18 is the alpha row's alpha input, and the alpha offset stays zero.
        m[18] = 1f // alpha passes through
        return android.graphics.ColorMatrixColorFilter(m)
    }

    // the light look (marble)
    private val LIGHT = Palette(
        light = true,
        bgColor = 0xFFEDECE8.toInt(),
        bgRes = R.drawable.zoe_screen_bg_marble,
        metal = intArrayOf(0xFF4E6178.toInt(), 0xFF1A2230.toInt(), 0xFF3F5268.toInt(), 0xFF0F141C.toInt(), 0xFF2E3B4C.toInt()),
        metalStops = STOPS,
        edge = 0xFF06080B.toInt(),
        buttonText = 0xFFE9EEF3.toInt(),
        buttonStroke = 0xFF0F141C.toInt(),
        text = 0xFF161C25.toInt(),
        textDim = 0xFF465261.toInt(),
        halo = 0xCCFFFFFF.toInt(),
        panelFill = 0xD9F6F5F2.toInt(),
        panelStroke = 0xFF7D8896.toInt(),
        track = 0xFFDCDEE1.toInt(),
        trackStroke = 0xFF7D8896.toInt(),
        amber = 0xFF8A5A00.toInt(),
        red = 0xFFB71C1C.toInt(),
        green = 0xFF1B6B2A.toInt(),
        calm = 0xFF2E3B4C.toInt(),
        chipOnFill = 0xFF2E3B4C.toInt(),
        chipOnText = 0xFFE9EEF3.toInt(),
        icons = mapOf(
            "tracker" to R.drawable.ic_tile_tracker_gb,
            "camera" to R.drawable.ic_tile_camera_gb,
            "audio" to R.drawable.ic_tile_audio_gb,
            "router" to R.drawable.ic_tile_router_gb,
            "unknown" to R.drawable.ic_tile_unknown_gb,
            "other" to R.drawable.ic_tile_other_gb,
            "phone" to R.drawable.ic_tile_phone_gb,
            "gear" to R.drawable.ic_gear_gb
        )
    )

    /**
     * Only the exact string "light" selects marble; a missing or any other value falls back to
     * dark.
     */
    fun isLight(ctx: Context): Boolean =
        Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            .getString("theme", "dark") == "light"

    fun setLight(ctx: Context, light: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate isLight() already sees the new value.
        Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            .edit().putString("theme", if (light) "light" else "dark").apply()
        ZoeLog.log(ctx, "prefs", "theme set to " + if (light) "LIGHT (marble)" else "DARK (obsidian)")
    }

    /**
     * A selectable colour: its swatch plus the metal shades used over
     * the dark and the light look.
     */
    private class Hue(val swatch: Int, val onDark: IntArray, val onLight: IntArray)

    /** The selectable colours, in display order. */
    private val HUES: LinkedHashMap<String, Hue> = linkedMapOf(
        "blue"   to Hue(0xFF2F80ED.toInt(),
            onDark  = intArrayOf(0xFFEAF4FF.toInt(), 0xFF5AA9F5.toInt(), 0xFFCFE6FF.toInt(), 0xFF2B7BD6.toInt(), 0xFF9CCBFA.toInt()),
            onLight = intArrayOf(0xFF2C6FC0.toInt(), 0xFF0B2D5C.toInt(), 0xFF245FA8.toInt(), 0xFF071E40.toInt(), 0xFF14447F.toInt())),
        "red"    to Hue(0xFFE0453F.toInt(),
            onDark  = intArrayOf(0xFFFFEDEC.toInt(), 0xFFF4807A.toInt(), 0xFFFFD3D0.toInt(), 0xFFDE4B44.toInt(), 0xFFF9A9A4.toInt()),
            onLight = intArrayOf(0xFFC0342E.toInt(), 0xFF5C0E0B.toInt(), 0xFFA82A25.toInt(), 0xFF400806.toInt(), 0xFF7F1A16.toInt())),
        "green"  to Hue(0xFF2FA85A.toInt(),
            onDark  = intArrayOf(0xFFEAFFF1.toInt(), 0xFF5FD18A.toInt(), 0xFFCDF5DB.toInt(), 0xFF2E9E58.toInt(), 0xFF9BE6B7.toInt()),
            onLight = intArrayOf(0xFF228A49.toInt(), 0xFF0A3F20.toInt(), 0xFF1C763E.toInt(), 0xFF062B15.toInt(), 0xFF125A2E.toInt())),
        "yellow" to Hue(0xFFE6B800.toInt(),
            onDark  = intArrayOf(0xFFFFFBE5.toInt(), 0xFFF5D142.toInt(), 0xFFFFF0B3.toInt(), 0xFFD9AC12.toInt(), 0xFFF9E285.toInt()),
            onLight = intArrayOf(0xFF9A7300.toInt(), 0xFF4A3600.toInt(), 0xFF836200.toInt(), 0xFF332500.toInt(), 0xFF644A00.toInt()))
    )

    /**
     * Returns the keys in HUES insertion order, copied into a new list on each read.
     */
    val colourNames: List<String>
        get() = HUES.keys.toList()

    /**
     * getValue throws NoSuchElementException for a name not in HUES, so only names from
     * colourNames are valid here.
     */
    fun swatch(name: String): Int = HUES.getValue(name).swatch

    /**
     * Returns an empty string when unset or when getString yields null. That value matches no hue,
     * so palette() returns the untinted base.
     */
    fun colour(ctx: Context): String =
        Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            .getString("colour", "") ?: ""

    fun setColour(ctx: Context, name: String) {
        Store.of(ctx).getSharedPreferences("zoe", Context.MODE_PRIVATE)
            .edit().putString("colour", name).apply()
        // A blank name is logged as "standard", the same state the empty default gives.
        ZoeLog.log(ctx, "prefs", "colour set to " + name.ifBlank { "standard" })
    }

    /** The current look: the base theme, tinted with the chosen colour
     *  for pro users. */
    fun palette(ctx: Context): Palette {
        val base = if (isLight(ctx)) LIGHT else DARK
        val hue = HUES[colour(ctx)]
        // With no matching hue or no pro status, this returns the shared base instance itself
        // rather than a copy.
        if (hue == null || !ZoePrefs.isPro(ctx)) return base
        // Picks the five shades for the current look; they replace the metal gradient and feed
        // chipOnFill (m[0] on light, m[1] on dark).
        val m = if (base.light) hue.onLight else hue.onDark
        return Palette(
            light  = base.light,
            bgColor = base.bgColor,
            bgRes  = base.bgRes,
            metal  = m,
            metalStops = base.metalStops,
            edge   = base.edge,
            buttonText = base.buttonText,
            buttonStroke = if (base.light) m[3] else m[3],
            text   = base.text,
            textDim = base.textDim,
            halo   = base.halo,
            panelFill = base.panelFill,
            panelStroke = hue.swatch,
            track  = base.track,
            trackStroke = hue.swatch,
            amber  = base.amber,
            red    = base.red,
            green  = base.green,
            calm   = base.calm,
            chipOnFill = if (base.light) m[0] else m[1],
            chipOnText = base.chipOnText,
            icons  = base.icons,
            iconFilter = when {
                // For light icons, base 0 leaves luminance only in the hue's own channels, plus a
                // strong constant lift. For dark icons, a small floor keeps the other channels
                // faintly visible.
                base.light -> wash(hue.swatch, base = 0f, gain = 1.10f, lift = 0.38f)
                else -> wash(hue.swatch, base = 0.12f, gain = 1.15f, lift = 0.06f)
            },
            bgFilter = when {
                // For the light background, every channel keeps at least 0.80 of the luminance
                // with no offset, so marble stays pale. The dark background keeps 0.55 and lets a
                // full hue channel rise to 1.55.
                base.light -> wash(hue.swatch, base = 0.80f, gain = 0.20f, lift = 0f)
                else -> wash(hue.swatch, base = 0.55f, gain = 1.00f, lift = 0.05f)
            }
        )
    }
}
