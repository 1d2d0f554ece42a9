/*
 * Measuring goes through c0: u passes the constraints l to Y, runs c0.measure with this and E,
 * hands the result to b1, calls T0 and returns itself, while K, d, n and o forward the four
 * intrinsic queries to c0 in the same way. Drawing forwards to E's B0 and can add an outline.
 * Alignment lines come from AlignmentCalc when there is no d0, and from d0's table otherwise. d0
 * is built at construction when node has a lookahead root, or later by D0.
 */
package androidx.compose.ui.node

import androidx.compose.ui.Modifier

import functions.LayerBlock

import graphics.ColorDefaults
import graphics.DrawCanvas
import graphics.PaintWrapper

import layer.DrawLayer

import layout.AlignmentLineKey

import node.AheadDelegate
import node.AlignmentCalc
import node.MeasuringNode
import node.ModifierAheadDelegate
import node.OwnerLookup
import node.UiNode

import unit.OffsetOps
import unit.SizeOps

/**
 * Coordinator that measures, places and draws through a layout modifier node.
 */
class b_2(node: UiNode, c0: MeasuringNode) : NodeCoordinator(node) {

    @JvmField
    var c0: MeasuringNode = c0

    @JvmField
    var d0: ModifierAheadDelegate? = if (node.lookaheadRoot != null) ModifierAheadDelegate(this) else null

    init {
        if (((c0 as Modifier.a_2).p.r and 0x200) != 0) {
            throw ClassCastException()
        }
    }

    override fun D0() {
        // The delegate is created only once, so later calls keep the same instance and its
        // alignment table.
        if (this.d0 == null) {
            this.d0 = ModifierAheadDelegate(this)
        }
    }

    override fun G0(): AheadDelegate? {
        return this.d0
    }

    override fun I0(): Modifier.a_2 {
        return (this.c0 as Modifier.a_2).p
    }

    override fun K(i: Int): Int {
        return this.c0.minIntrinsicWidth(this, this.E!!, i)
    }

    override fun W(l: Long, f: Float, b: LayerBlock?) {
        Y0(l, f, b)
        if (y) {
            return
        }
        U0()
        q0().b()
        this.E!!
    }

    override fun X0(canvas: DrawCanvas, layer: DrawLayer) {
        this.E!!.B0(canvas, layer)
        // Outline the layout bounds when the owner asks for them.
        if (OwnerLookup.requireOwner(D).showLayoutBounds) {
            val next = this.E
            // The outline is skipped when E has the same r as this coordinator and an O of zero.
            if (next != null && (!SizeOps.same(r, next.r) || !OffsetOps.same(next.O, 0L))) {
                val size = r
                // r packs the width into the high 32 bits and the height into the low 32; the 0.5
                // inset centres the 1-pixel stroke inside the bounds, so a 100x40 size gives a
                // rectangle from (0.5, 0.5) to (99.5, 39.5).
                canvas.drawRect(0.5f, 0.5f, (size shr 32).toInt() - 0.5f, (size and 0xffffffffL).toInt() - 0.5f, e0)
            }
        }
    }

    override fun c0(line: AlignmentLineKey): Int {
        val delegate = this.d0
        if (delegate == null) {
            return AlignmentCalc.calculate(this, line)
        }
        val lines = delegate.alignmentLines
        val index = lines.indexOf(line)
        // Without a delegate the value is computed each time; with one it is only looked up in the
        // cached table.
        if (index >= 0) {
            return lines.values[index]
        }
        // Int.MIN_VALUE is returned when the line is not in the delegate's table.
        return Int.MIN_VALUE
    }

    override fun d(i: Int): Int {
        return this.c0.maxIntrinsicWidth(this, this.E!!, i)
    }

    fun h1(c0: MeasuringNode) {
        // Only a node that differs from the current c0 has bit 0x200 checked; assigning the same
        // node again skips the check.
        if (c0 != this.c0 && ((c0 as Modifier.a_2).p.r and 0x200) != 0) {
            throw ClassCastException()
        }
        this.c0 = c0
    }

    override fun n(i: Int): Int {
        return this.c0.minIntrinsicHeight(this, this.E!!, i)
    }

    override fun o(i: Int): Int {
        return this.c0.maxIntrinsicHeight(this, this.E!!, i)
    }

    override fun u(l: Long): androidx.compose.ui.layout.l_2 {
        Y(l)
        b1(this.c0.measure(this, this.E!!, l))
        T0()
        return this
    }

    companion object {
        @JvmField
        val e0: PaintWrapper

        init {
            // One stroke paint of width 1 in ColorDefaults.boundsColor, built once in the
            // companion and shared by every coordinator.
            val paint = PaintWrapper()
            paint.setColor(ColorDefaults.boundsColor)
            paint.nativePaint.setStrokeWidth(1.0f)
            paint.setStyle(1)
            e0 = paint
        }
    }
}
