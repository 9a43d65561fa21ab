/*
 * Builds a modal card overlay from plain Views and attaches it to the activity's content
 * container. The builder calls fill a header row, a scrolling body and a button row, and are meant
 * to run before show(). show() adds the overlay, registers a back callback and posts animateIn,
 * where one ValueAnimator drives the card scale, the dim fade, a blur of the single underlying
 * content child and a staggered entrance of the rows. If another showing Sheet sits in the same
 * container, it becomes below, and its recede() follows this sheet's progress in and out.
 * dismiss() animates out, then remove() detaches the overlay, clears blur and recede, and fires
 * onGone.
 */
package com.elvarix.perf

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// ─── 弹出面板 ───────────────────────────────────────────────────────────────────
// 原生 View 实现的 iOS 风格模态卡片：
//   · 弹出：spring 缩放 + 背板淡入 Gaussian 模糊；内容按时间线级联入场。
//   · 关闭：缩小淡出 + 背板模糊褪去。
//   · 堆叠：上层弹出时，下层 sheet 轻微 scale-down + 模糊（iOS 多层模态的后退效果）。
class Sheet(
    private val act: Activity,
    private val anchor: View? = null,
    private val glass: Boolean = false,
) {
    /**
     * Scales by screen density and truncates with toInt; at density 2.75, dp(10) gives 27 pixels.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()

    private val cText = Color.parseColor("#1C1C1E")
    private val cGray = Color.parseColor("#8E8E93")
    private val cBlue = Color.parseColor("#5B7BF5")
    private val cRed = Color.parseColor("#FF3B30")
    private val cSub = Color.parseColor("#F2F2F7")

    /**
     * A clickable root consumes touches anywhere on the overlay, so they never reach the views
     * underneath it.
     */
    private val root = FrameLayout(act).apply { isClickable = true; clipChildren = false }
    private val frame = FrameLayout(act)
    private val dim = View(act)
    /**
     * card and body are public, so callers can style or fill them directly as well as through the
     * builder methods.
     */
    val card = LinearLayout(act)
    private val head = LinearLayout(act)
    private val headRow = LinearLayout(act)
    val body = LinearLayout(act)
    private val btnRow = LinearLayout(act)

    /**
     * Holds the entrance animator so that dismiss() and dismissNow() can cancel it mid-run.
     */
    private var anim: ValueAnimator? = null
    /**
     * The container the root was added to; remove() detaches from it and then clears it.
     */
    private var host: ViewGroup? = null
    /**
     * The topmost showing Sheet that was already in the container at show time; this sheet's
     * animations drive its recede().
     */
    private var below: Sheet? = null
    /**
     * Set only when the content container has exactly one child, so nothing is blurred once other
     * overlays are already stacked there.
     */
    private var blurTarget: View? = null
    /**
     * Set by dismiss() and dismissNow(); it blocks button clicks and a second dismiss, and show()
     * resets it.
     */
    var closing = false
    /**
     * True when setPivot() found a usable anchor; it selects the smaller 0.35 start scale.
     */
    private var anchored = false
    /**
     * These cache the last applied radius so setRenderEffect runs only when the radius changes; -1
     * forces the first call to apply.
     */
    private var lastBlur = -1f
    private var lastRecede = -1f
    /**
     * Counts re-posts of animateIn while the card still has zero width; after five it proceeds
     * anyway.
     */
    private var layoutWait = 0
    /**
     * Non-null also marks the card as currently receded, which stops animateIn's end handler from
     * snapping the scale back to 1.
     */
    var savedPivot: FloatArray? = null   // 被上层压后时保存原 pivot，复位时还原
    /**
     * Invoked from remove() and then cleared, so it fires once per removal.
     */
    var onGone: (() -> Unit)? = null
    /**
     * Gates only the back press and taps on the dim; buttons ignore it.
     */
    var cancelable: Boolean = true

    /**
     * Added in show() and removed in dismiss() or dismissNow(), so it only intercepts back presses
     * while the sheet is up.
     */
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() { if (cancelable) dismiss() }
    }

    init {
        // The tag lets a later Sheet's show() find this instance among the content container's
        // children.
        root.tag = this
        // The dim is lighter on API 31+, where setBlur also blurs the content behind it.
        dim.setBackgroundColor(Color.argb(if (Build.VERSION.SDK_INT >= 31) 60 else 110, 0, 0, 0))
        dim.alpha = 0f
        dim.setOnClickListener { if (cancelable) dismiss() }
        root.addView(dim, FrameLayout.LayoutParams(-1, -1))

        card.orientation = LinearLayout.VERTICAL
        if (glass) {
            // Liquid Glass：API 31+ 为顶亮底暗的半透明渐变，否则退化为纯白；带阴影＋细描边
            val srcOk = Build.VERSION.SDK_INT >= 31
            val cc = if (srcOk) intArrayOf(Color.argb(215, 255, 255, 255), Color.argb(165, 252, 252, 255))
                     else intArrayOf(Color.WHITE, Color.WHITE)
            card.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cc).apply {
                cornerRadius = dp(26).toFloat()
                setStroke(dp(1), Color.argb(200, 255, 255, 255))
            }
            card.elevation = dp(14).toFloat()
        } else {
            card.background = GradientDrawable().apply { cornerRadius = dp(28).toFloat(); setColor(Color.WHITE) }
            card.elevation = dp(24).toFloat()
        }
        if (Build.VERSION.SDK_INT >= 28) {
            card.outlineSpotShadowColor = cBlue
            card.outlineAmbientShadowColor = Color.parseColor("#33000000")
        }
        card.clipToOutline = true
        // A clickable card keeps taps inside it from falling through to the dim, which would
        // dismiss the sheet.
        card.isClickable = true
        // The card starts invisible; animateIn fades it in over its first 120 ms.
        card.alpha = 0f

        head.orientation = LinearLayout.VERTICAL
        headRow.setPadding(dp(if (glass) 16 else 22), dp(if (glass) 18 else 22), dp(16), dp(6))
        headRow.gravity = Gravity.TOP   // 顶部对齐
        // Weight 1 lets head take the leftover width, leaving room for icon() before it and
        // action() after it.
        headRow.addView(head, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(headRow)

        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(16), if (glass) dp(4) else dp(8), dp(16), if (glass) dp(4) else dp(8))
        val sv = ScrollView(act).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isNestedScrollingEnabled = true
        }
        sv.addView(body)
        // With zero height and weight 1, the ScrollView gets the space left between the header and
        // the button row, so long content scrolls.
        card.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))

        btnRow.setPadding(dp(16), dp(if (glass) 6 else 8), dp(16), dp(16))
        // Stays hidden until the first button() call makes it visible.
        btnRow.visibility = View.GONE
        card.addView(btnRow)

        val sw = act.resources.displayMetrics.widthPixels
        // At 1080 px and density 2.75, glass gives min(842, 935) = 842 px and plain gives min(970,
        // 1210) = 970 px.
        val cw = if (glass) minOf((sw * 0.78f).toInt(), dp(340))
                 else minOf(sw - dp(40), dp(440))
        frame.addView(card, FrameLayout.LayoutParams(cw, -2, Gravity.CENTER))
        frame.clipToPadding = false
        frame.clipChildren = false
        // This padding applies only until the insets listener below replaces it.
        frame.setPadding(0, dp(40), 0, dp(40))
        root.addView(frame, FrameLayout.LayoutParams(-1, -1))
        // 系统栏 / 键盘 inset 加 20dp 留白
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, ins ->
            val sb = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = ins.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The bottom uses the larger of the navigation bar and the keyboard, so with the
            // keyboard open the card stays above it.
            v.setPadding(0, sb.top + dp(20), 0, maxOf(sb.bottom, ime) + dp(20))
            // The insets are returned unconsumed so other listeners still receive them.
            ins
        }
    }

    // ── 标题 / 图标 / 动作 / 内容 / 按钮 ─────────────────────────────────────
    fun title(t: String, sub: String? = null): Sheet {
        // Each call appends more lines; repeated titles stack vertically in head.
        head.addView(TextView(act).apply {
            text = t; textSize = if (glass) 16f else 20f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(cText)
        })
        if (!sub.isNullOrEmpty()) head.addView(TextView(act).apply {
            text = sub; textSize = if (glass) 11f else 13f; setTextColor(if (glass) Color.parseColor("#6E6E7A") else cGray)
            setPadding(0, dp(if (glass) 1 else 4), 0, 0)
        })
        return this
    }
    fun icon(v: View): Sheet {
        // Inserted at index 0, the icon sits before head, and the row switches to centred vertical
        // alignment.
        headRow.gravity = Gravity.CENTER_VERTICAL
        headRow.addView(v, 0, LinearLayout.LayoutParams(dp(34), dp(34)).also { it.rightMargin = dp(10) })
        return this
    }
    fun action(v: View): Sheet { headRow.addView(v, LinearLayout.LayoutParams(-2, -2).also { it.leftMargin = dp(10) }); return this }
    fun content(v: View): Sheet { body.addView(v, LinearLayout.LayoutParams(-1, -2)); return this }
    fun message(s: String): Sheet {
        val tv = TextView(act).apply {
            text = s; textSize = 15f; setTextColor(Color.parseColor("#3A3A3C")); setLineSpacing(0f, 1.25f)
            setPadding(dp(6), 0, dp(6), dp(4))
        }
        return content(tv)
    }
    fun button(t: String, primary: Boolean = false, keepOpen: Boolean = false,
               danger: Boolean = false, onClick: (() -> Unit)? = null): TextView {
        btnRow.visibility = View.VISIBLE
        val b = TextView(act).apply {
            text = t; textSize = 15f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(if (primary || danger) Color.WHITE else cText)
            background = GradientDrawable().apply {
                cornerRadius = dp(if (glass) 14 else 16).toFloat()
                setColor(if (danger) cRed else if (primary) cBlue else cSub)
            }
            if (glass) {
                // Liquid Glass：较小字号/间距 + 主按钮带主题色阴影
                textSize = 14f
                setPadding(0, dp(11), 0, dp(11))
                if (primary) {
                    elevation = dp(6).toFloat()
                    if (Build.VERSION.SDK_INT >= 28) {
                        outlineSpotShadowColor = cBlue
                        outlineAmbientShadowColor = cBlue
                    }
                }
            } else {
                setPadding(0, dp(14), 0, dp(14))
            }
            // Clicks are ignored while closing; onClick runs before the dismiss, and keepOpen
            // skips the dismiss.
            setOnClickListener { if (!closing) { onClick?.invoke(); if (!keepOpen) dismiss() } }
            Fx.pressable(this, 0.95f)
        }
        // childCount is read before addView, so the first button gets no margin; all buttons share
        // the width through weight 1.
        btnRow.addView(b, LinearLayout.LayoutParams(0, -2, 1f).also { lp -> if (btnRow.childCount > 0) lp.leftMargin = dp(10) })
        return b
    }

    /**
     * False during the dismiss animation, so a sheet opened then will not pick this one as below.
     */
    val isShowing: Boolean get() = root.parent != null && !closing

    // ── 弹出 ─────────────────────────────────────────────────────────────────
    fun show() {
        if (root.parent != null) return
        if (act.isFinishing) return
        val content = act.findViewById<ViewGroup>(android.R.id.content) ?: return
        host = content
        closing = false   // 关闭过的 sheet 可再次弹出
        // With exactly one child, that child is taken to be the screen itself; otherwise blur is
        // skipped.
        blurTarget = if (content.childCount == 1) content.getChildAt(0) else null
        // addView appends, so the last showing tagged Sheet is the most recently shown one.
        below = content.let { c -> (0 until c.childCount).mapNotNull { c.getChildAt(it).tag as? Sheet }.lastOrNull { s -> s.isShowing } }
        // When stacked, the dim colour is replaced with a fainter tint for the rest of this
        // instance's life.
        if (below != null) dim.setBackgroundColor(Color.argb(40, 20, 20, 50))
        content.addView(root, FrameLayout.LayoutParams(-1, -1))
        ((act as? ComponentActivity)?.onBackPressedDispatcher)?.addCallback(back)
        // Asks for fresh insets so the frame's listener sets its padding for this attachment.
        ViewCompat.requestApplyInsets(root)
        // With an anchor, the 40 ms delay gives layout time before setPivot() reads view
        // positions.
        root.postDelayed({ animateIn() }, if (anchor != null) 40L else 0L)
    }

    /**
     * Places the pivot at the anchor's centre in card-local coordinates, clamped to the card. An
     * anchor at x 100 with width 200 (centre 200) and a card at x 50 give pivotX 150.
     */
    private fun setPivot() {
        val a = anchor
        if (a != null && a.isAttachedToWindow && a.width > 0) {
            val ra = IntArray(2); val rc = IntArray(2)
            a.getLocationInWindow(ra); card.getLocationInWindow(rc)
            card.pivotX = (ra[0] + a.width / 2f - rc[0]).coerceIn(0f, card.width.toFloat())
            card.pivotY = (ra[1] + a.height / 2f - rc[1]).coerceIn(0f, card.height.toFloat())
            anchored = true
        } else {
            card.pivotX = card.width / 2f; card.pivotY = card.height / 2f; anchored = false
        }
    }

    private fun setBlur(f: Float) {
        if (Build.VERSION.SDK_INT < 31) return
        val t = blurTarget ?: return
        // Radius is 22 dp times f; at density 3 and f 0.5 that is 33 px. Anything under 0.5 px
        // becomes 0, which removes the effect.
        var r = 22f * f * act.resources.displayMetrics.density
        if (r < 0.5f) r = 0f
        if (r == lastBlur) return
        lastBlur = r
        t.setRenderEffect(if (r == 0f) null
            else RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
    }

    // iOS 后退效果：下层 sheet 轻缩 + 模糊（f = 1→0 复位）
    private fun recede(f: Float) {
        // On the first non-zero f, the anchor pivot is saved and centred, so the lower card
        // shrinks about its middle.
        if (f > 0.001f && savedPivot == null) { savedPivot = floatArrayOf(card.pivotX, card.pivotY); card.pivotX = card.width / 2f; card.pivotY = card.height / 2f }
        // At f = 1 the scale is 0.93.
        val s = 1f - 0.07f * f
        card.scaleX = s; card.scaleY = s
        if (Build.VERSION.SDK_INT >= 31) {
            var r = 7f * f * act.resources.displayMetrics.density
            if (r < 0.5f) r = 0f   // 阈值归零
            if (r != lastRecede) {
                lastRecede = r
                card.setRenderEffect(if (r == 0f) null
                    else RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
            }
        }
        // When f returns to about zero, the saved pivot is restored and cleared.
        if (f <= 0.001f) { savedPivot?.let { card.pivotX = it[0]; card.pivotY = it[1] }; savedPivot = null }
    }

    // 仅首屏行项进级联：从 headRow 起逐个排到可视区外为止，最多 9 条
    private fun stageViews(): List<View> {
        val out = ArrayList<View>()
        out.add(headRow)
        // The height is zero before layout, which leaves only the count limit; the limit counts
        // headRow, and btnRow is added after it.
        val visH = (body.parent as? View)?.height ?: 0
        for (i in 0 until body.childCount) {
            val c = body.getChildAt(i)
            if (c.visibility != View.VISIBLE) continue
            if (visH > 0 && c.top > visH) break
            out.add(c)
            if (out.size >= 9) break
        }
        if (btnRow.visibility == View.VISIBLE) out.add(btnRow)
        return out
    }

    private fun animateIn() {
        if (closing || root.parent == null) return
        // Waits for layout, because setPivot() and stageViews() read sizes.
        if (card.width == 0 && layoutWait++ < 5) { card.post { animateIn() }; return }
        setPivot()
        val startScale = if (anchored) 0.35f else 0.80f
        val spring = Spring(0.66f, 10f)
        val views = stageViews()
        val delay = 60f; val gap = 35f; val dur = 300f
        val cardDur = 520f
        // With 4 staged views, 60 + 105 + 300 = 465 is under 520, so the total is 520 ms; with 8
        // views it is 605 ms.
        val total = maxOf(cardDur, delay + gap * (views.size - 1) + dur)
        val dy = dp(10).toFloat()
        views.forEach { it.alpha = 0f; it.translationY = dy }
        card.scaleX = startScale; card.scaleY = startScale

        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = total.toLong(); interpolator = LinearInterpolator()
            addUpdateListener {
                // t is elapsed milliseconds on a linear clock, so each sub-animation can have its
                // own window.
                val t = (it.animatedValue as Float) * total
                // The card scales on the spring curve over the first 520 ms and holds at 1
                // afterwards.
                val s = startScale + (1f - startScale) * spring.getInterpolation(minOf(1f, t / cardDur))
                card.scaleX = s; card.scaleY = s; card.alpha = minOf(1f, t / 120f)
                // The dim, the blur and the lower sheet's recede share one eased fraction over 250
                // ms.
                val f = Fx.ease.getInterpolation(minOf(1f, t / 250f))
                dim.alpha = f; setBlur(f); below?.recede(f)
                for (i in views.indices) {
                    val v = views[i]
                    // Row i starts at 60 + 35·i ms, fades in over 180 ms, and its cubic offset
                    // settles from dy to 0 over 300 ms.
                    val vt = t - delay - i * gap
                    v.alpha = (vt / 180f).coerceIn(0f, 1f)
                    val k = 1f - (vt / dur).coerceIn(0f, 1f)
                    v.translationY = dy * k * k * k
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // onAnimationEnd also fires after cancel(), so the rows are snapped to final
                    // values even when dismiss interrupts.
                    views.forEach { it.alpha = 1f; it.translationY = 0f }
                    if (!closing && savedPivot == null) { card.scaleX = 1f; card.scaleY = 1f; card.alpha = 1f }  // 被上层压后时不复位
                }
            })
            start()
        }
    }

    // ── 关闭 ─────────────────────────────────────────────────────────────────
    fun dismiss() {
        if (closing || root.parent == null) return
        closing = true
        // The back callback goes at once, so a second back press during the fade does nothing.
        back.remove()
        anim?.cancel()
        // The exit starts from current values, so a dismiss during the entrance continues without
        // a jump.
        val s0 = card.scaleX; val a0 = card.alpha; val d0 = dim.alpha
        val out = PathInterpolator(0.33f, 0f, 0.2f, 1f)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200; interpolator = LinearInterpolator()
            addUpdateListener {
                val t = out.getInterpolation(it.animatedValue as Float)
                card.scaleX = s0 + (0.92f - s0) * t; card.scaleY = card.scaleX
                card.alpha = a0 * (1f - t)
                // The fraction starts from the current dim alpha, so the lower sheet's recede
                // eases back to 0 with it.
                val f = d0 * (1f - t)
                dim.alpha = f; setBlur(f); below?.recede(f)
            }
            // Detaching waits until the exit animation finishes.
            addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(a: Animator) = remove() })
            start()
        }
    }

    fun dismissNow() { closing = true; back.remove(); anim?.cancel(); remove() }

    private fun remove() {
        // Clears this sheet's blur, restores the lower sheet to full scale and pivot, and drops
        // the reference.
        setBlur(0f); below?.recede(0f); below = null
        try { host?.removeView(root) } catch (_: Exception) {}
        host = null; blurTarget = null
        // onGone is cleared so it cannot fire twice.
        onGone?.invoke(); onGone = null
    }
}
