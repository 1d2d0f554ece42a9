/*
 * Routes many unrelated interface calls to one stored object, and the constructor used decides
 * both that object's type and the numeric kind. Most methods cast target without checking kind, so
 * a target of another type fails with ClassCastException at the cast. The FCM readers build on
 * getRawValue, which falls back from gcm.n. keys to their gcm.notification. form. On top of it
 * they parse integers, JSON, light and vibration settings and localized strings, logging and
 * returning null on bad input. Other groups adapt element parcels, frame protobuf writes on a
 * wrapped output, merge byte-string pieces on a deque, delegate spring animation queries and relay
 * menu, recording and encoder callbacks.
 */
package app.notification.params

import address.AddressInfo

import callbacks.ConsumerCallback

import checks.StateChecks

import clip.ContentUriHolder

import common.AddressInfoParcel
import common.BooleanInfoParcel
import common.ChannelInfoParcel
import common.DebugLog
import common.ElementInfoParcel
import common.HoverRunnable
import common.MediaInfoParcel
import common.PhoneInfoParcel
import common.TextInfoParcel
import common.TouchInfoParcel

import content.ContentBuilder
import content.ContentInfoHelper
import content.ContentPayload

import drawing.DrawingContext

import encoder.EncoderController
import encoder.InputBuffer

import errors.WriteException

import extensions.ConsumerInvocationHandler
import extensions.ListenerSubscription

import futures.FutureListener
import futures.FutureUtils

import graphics.Errors

import info.ChannelEntry
import info.MediaInfo
import info.PhoneInfo
import info.TouchInfo

import inputcontent.InputContentWrapper

import listeners.ModeListener

import menu.BaseMenuPresenter
import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.PresenterCallback
import menu.ShownMenuInfo
import menu.SubMenuModel

import motion.AnimVector
import motion.AnimationSet
import motion.ArcSegment
import motion.FloatSpec
import motion.SpringFloatSpec
import motion.VectorSpec

import source.ElementSource

import spring.SpringVectorAnimations

import store.DefaultHolder

import text.TextInfo

import url.UrlInfo

import values.InfoValue

import video.ObjectWrapper
import video.RecordingController

import widget.ActionPresenter
import widget.InfoRecord
import widget.ItemHoverListener
import widget.ValueListener

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.datastore.preferences.protobuf.H_2
import androidx.datastore.preferences.protobuf.Y_2
import androidx.datastore.preferences.protobuf.l0_2
import androidx.fragment.app.Z_2
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.E0_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.L0_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.W0_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.f0_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g1_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h1_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q0_2
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0_2
import com.google.crypto.tink.shaded.protobuf.b0_2
import com.google.crypto.tink.shaded.protobuf.n0_2
import com.google.firebase.messaging.B_2

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.charset.Charset
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.MissingFormatArgumentException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONException

/**
 * Multi-purpose wrapper: [kind] selects the role an instance plays and [target] holds the object
 * that role works on.
 */
open class PayloadWrapper : FutureListener, ContentBuilder, ModeListener, ElementSource,
    ItemHoverListener, VectorSpec, AnimationSet, PresenterCallback, ValueListener, MenuCallback {

    /**
     * Selects the role. onFailure and onSuccess branch on it (1 versus anything else), while the
     * other methods ignore it and rely on the cast of target. Constructors here set 3, 4, 7, 9,
     * 10, 11, 20, 22, 23 or 24, or take the value from the caller in the generic and container
     * constructors.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the role's object, for example a Bundle for the FCM readers, an ArrayList for
     * spreadInto, a deque for balance or an output for the write methods; being a val, it is fixed
     * at construction.
     */
    @JvmField
    val target: Any?

    /**
     * Returns a generic param value from the FCM data payload, falling back to the
     * `gcm.notification.` form of a `gcm.n.` key. If the value cannot be found, null is returned.
     */
    fun getRawValue(key: String): String? {
        var key = key
        val params = target as Bundle
        // The legacy form is tried only when key is absent and starts with gcm.n.; gcm.n.title
        // becomes gcm.notification.title and is used only if the bundle holds it, so a key missing
        // in both forms ends in getString returning null.
        if (!params.containsKey(key) && key.startsWith("gcm.n.")) {
            val legacyKey = if (!key.startsWith("gcm.n.")) {
                key
            } else {
                key.replace("gcm.n.", "gcm.notification.")
            }
            if (params.containsKey(legacyKey)) {
                key = legacyKey
            }
        }
        return params.getString(key)
    }

    /** Returns a boolean param value from the FCM payload data.  */
    fun getBooleanParam(key: String): Boolean {
        val value = getRawValue(key)
        // parseBoolean accepts only "true" in any letter case and treats null as false, so "1",
        // "true" and "TRUE" give true while "yes", "0" or a missing key give false.
        return "1" == value || java.lang.Boolean.parseBoolean(value)
    }

    fun getIntegerParam(key: String): Int? {
        val value = getRawValue(key)
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty value returns null
        // without logging; a value such as "12a" throws NumberFormatException, which is logged
        // with the prefix stripped and also ends in null.
        if (!TextUtils.isEmpty(value)) {
            try {
                return value!!.toInt()
            } catch (e: NumberFormatException) {
                Log.w(
                    "NotificationParams", ("Couldn't parse value of " + stripNotificationPrefix(key)
                            + "(" + value + ") into an int")
                )
            }
        }
        return null
    }

    /** Returns a JSONArray param value from the FCM payload data.  */
    fun getJsonArrayParam(key: String): JSONArray? {
        val value = getRawValue(key)
        // A missing or empty value and text that JSONArray cannot parse both return null, so
        // callers cannot tell the two cases apart; only the second is logged.
        if (!TextUtils.isEmpty(value)) {
            try {
                return JSONArray(value)
            } catch (e: JSONException) {
                Log.w(
                    "NotificationParams",
                    ("Malformed JSON for key " + stripNotificationPrefix(key) + ": " + value
                            + ", falling back to default")
                )
            }
        }
        return null
    }

    /**
     * Reads gcm.n.light_settings as a three-element JSON array and returns color, on and off in
     * that order; ["#00FF00", 1000, 500] gives the parsed color followed by 1000 and 500. A
     * missing key, any other length or an unusable color gives null.
     */
    fun getLightSettings(): IntArray? {
        val lightSettings: JSONArray? = getJsonArrayParam("gcm.n.light_settings")
        return if (lightSettings == null) { // Default value explicitly not set.
            null
        } else try {
            if (lightSettings.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            val lightSettingsArray = IntArray(3)
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, and a
            // parsed value equal to -16777216 is rejected the same way; both reach the second
            // catch, which logs the exception message.
            val color = Color.parseColor(lightSettings.optString(0))
            if (color == -16777216) {
                throw IllegalArgumentException("Transparent color is invalid")
            }
            lightSettingsArray[0] = color
            // optInt yields 0 for an entry that is not a number, so ["#00FF00", "x", 500] passes
            // with an on value of 0 rather than failing.
            lightSettingsArray[1] = lightSettings.optInt(1) // on
            lightSettingsArray[2] = lightSettings.optInt(2) // off
            lightSettingsArray
        } catch (e: JSONException) {
            Log.w(
                "NotificationParams",
                "LightSettings is invalid: $lightSettings. Skipping setting LightSettings",
            )
            null
        } catch (e: IllegalArgumentException) {
            Log.w(
                "NotificationParams",
                ("LightSettings is invalid: " + lightSettings + ". " + e.message
                        + ". Skipping setting LightSettings"),
            )
            null
        }
    }

    /**
     * Returns a localization key specified by the given param.
     *
     * @param key Param name.
     */
    fun getLocalizedKey(key: String): String? {
        return getRawValue(key + "_loc_key")
    }

    /**
     * Converts each element of the key_loc_args array with optString, so ["x", 3] becomes the
     * strings "x" and "3". A null result, for a missing or malformed array, makes
     * getLocalizedString use the resource without format arguments.
     */
    fun getLocalizedArgs(key: String): Array<out Any?>? {
        val argsArray = getJsonArrayParam(key + "_loc_args")
        if (argsArray == null) { // Default value explicitly not set.
            return null
        }
        val args = arrayOfNulls<String>(argsArray.length())
        for (i in args.indices) {
            args[i] = argsArray.optString(i)
        }
        return args
    }

    /** Returns the event time param value.  */
    val eventTime: Long?
        get() {
            // Same parse-or-null rule as getIntegerParam, but read as a Long so values beyond the
            // Int range are accepted.
            val eventTimeString = getRawValue("gcm.n.event_time")
            if (!TextUtils.isEmpty(eventTimeString)) {
                try {
                    return eventTimeString!!.toLong()
                } catch (e: NumberFormatException) {
                    Log.w(
                        "NotificationParams",
                        ("Couldn't parse value of "
                                + stripNotificationPrefix("gcm.n.event_time")
                                + "(" + eventTimeString + ") into a long")
                    )
                }
            }
            return null
        }

    /**
     * Returns the vibrateTimings param value. If it is not defined or if payload data has invalid
     * format, null will be returned.
     */
    val vibrateTimings: LongArray?
        get() {
            val vibrateTimingsArray: JSONArray? = getJsonArrayParam("gcm.n.vibrate_timings")
            if (vibrateTimingsArray == null) { // Default value explicitly not set.
                return null
            }
            try {
                // At least two timings are required; an array of length 0 or 1 throws and is
                // logged like malformed input. optLong yields 0 for non-numeric entries, so [0,
                // "x", 300] becomes 0, 0, 300.
                if (vibrateTimingsArray.length() <= 1) {
                    throw JSONException("vibrateTimings have invalid length")
                }
                val vibrateTimings = LongArray(vibrateTimingsArray.length())
                for (i in vibrateTimings.indices) {
                    vibrateTimings[i] = vibrateTimingsArray.optLong(i)
                }
                return vibrateTimings
            } catch (e: JSONException) {
                Log.w(
                    "NotificationParams",
                    ("User defined vibrateTimings is invalid: " + vibrateTimingsArray
                            + ". Skipping setting vibrateTimings."),
                )
                return null
            } catch (e: NumberFormatException) {
                Log.w(
                    "NotificationParams",
                    ("User defined vibrateTimings is invalid: " + vibrateTimingsArray
                            + ". Skipping setting vibrateTimings."),
                )
                return null
            }
        }

    /** Copies the bundle, keeping only `google.c.a.` keys and `from`.  */
    fun getBundleCopy(): Bundle {
        val old: Bundle = target as Bundle
        // Bundle(old) copies the mappings, not the values they point to. Removing from the copy
        // while iterating old.keySet() leaves the iterated set untouched; keys from, google.c.a.e
        // and gcm.n.title leave only the first two.
        val shallowCopy = Bundle(old)
        for (key in old.keySet()) {
            if (key.startsWith("google.c.a.") || key == "from") {
                continue
            }
            shallowCopy.remove(key)
        }
        return shallowCopy
    }

    /**
     * Resolves text in order: a non-empty literal value under key, then the string resource named
     * by key_loc_key, formatted with key_loc_args when present. A missing resource name returns
     * null; an unknown resource or too few format arguments are logged and also return null.
     */
    fun getLocalizedString(
        resources: Resources,
        packageName: String,
        key: String,
    ): String? {
        val raw: String? = getRawValue(key) // The raw value is the highest priority.
        if (!TextUtils.isEmpty(raw)) {
            return raw
        }
        val resourceKey = getLocalizedKey(key)
        if (TextUtils.isEmpty(resourceKey)) {
            return null
        }
        // getIdentifier searches the string resources of packageName by name and returns 0 when
        // there is no match.
        val resourceId = resources.getIdentifier(resourceKey, "string", packageName)
        if (resourceId == 0) {
            Log.w(
                "NotificationParams",
                (stripNotificationPrefix(key + "_loc_key")
                        + " resource not found: " + key + " Default value will be used."),
            )
            return null
        }
        val resourceFormatArgs = getLocalizedArgs(key)
        return if (resourceFormatArgs == null) resources.getString(resourceId)
        else try {
            resources.getString(resourceId, *resourceFormatArgs)
        } catch (e: MissingFormatArgumentException) {
            Log.w(
                "NotificationParams",
                ("Missing format argument for "
                        + stripNotificationPrefix(key)
                        + ": "
                        + Arrays.toString(resourceFormatArgs)
                        + " Default value will be used."),
                e,
            )
            null
        }
    }

    /* read a variety of data structure formats into a List<Object> */
    fun spreadInto(aVal: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = target as ArrayList<Any?>
        // Branch order matters: Array comes first because arrays are neither Collection nor
        // Iterable, and Collection is tested before Iterable so a list goes in with one addAll.
        // null adds nothing; spreading listOf(1, 2) and then arrayOf(3) leaves 1, 2, 3.
        if (aVal == null) { // do nothing
        } else if (aVal is Array<*>) {
            if (aVal.isNotEmpty()) {
                list.ensureCapacity(list.size + aVal.size)
                Collections.addAll(list, *aVal)
            }
        } else if (aVal is Collection<*>) {
            list.addAll(aVal)
        } else if (aVal is Iterable<*>) {
            for (v in aVal) {
                list.add(v)
            }
        } else if (aVal is Iterator<*>) {
            // The iterator is drained and cannot be reused by the caller; a Map or a Sequence
            // matches none of these types and reaches the exception below.
            val iterator: Iterator<*> = aVal
            while (iterator.hasNext()) {
                list.add(iterator.next())
            }
        } else {
            throw UnsupportedOperationException("Don't know how to spread " + aVal.javaClass)
        }
    }

    companion object {
        /** Just drop the `gcm.n.` prefix from given parameter name.  */
        @JvmStatic
        fun stripNotificationPrefix(key: String): String {
            // gcm.n.title becomes title, while gcm.notification.title is returned unchanged; in
            // this class it shortens keys in log messages.
            return if (key.startsWith("gcm.n.")) key.substring("gcm.n.".length) else key
        }

        /**
         * Only `gcm.n.e` and `gcm.notification.e` are analyzed.
         * `e` should have the value of "1".
         *
         * @param data the FCM payload data.
         * @return true if either key holds "1".
         */
        @JvmStatic
        fun isNotificationFlagSet(data: Bundle): Boolean {
            // The second key is built with the same prefix replacement getRawValue uses, giving
            // gcm.notification.e; any value other than exactly "1", including "true", counts as
            // unset.
            return ("1" == data.getString("gcm.n.e")) || ("1" == data.getString(
                "gcm.n.e".replace("gcm.n.", "gcm.notification.")))
        }
    }

    /**
     * Both target and kind come from the caller, and nothing checks that they match the casts in
     * the methods later called.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(output: r0_2) {
        kind = 7
        // Reads the shared charset constant; the value itself is not used.
        @Suppress("UNUSED_VARIABLE")
        val charset: Charset = L0_2.a
        target = output
        // Storing this wrapper in output.a is what writeGroupField and writeMessageField rely on
        // when they pass target.a to the schema, so the schema receives this wrapper.
        output.a = this
    }

    /**
     * Backs spreadInto: the list starts empty with room for capacity elements and grows past that
     * as needed.
     */
    constructor(capacity: Int) {
        kind = 20
        target = ArrayList<Any?>(capacity)
    }

    constructor(output: androidx.datastore.preferences.protobuf.p_2) {
        kind = 3
        H_2.a(output, "output")
        target = output
        // Same back-reference as the other output constructors; writeGroup passes target.a, which
        // is this wrapper, to the schema.
        output.a = this
    }

    constructor(output: com.google.crypto.tink.shaded.protobuf.o_2) {
        kind = 9
        com.google.crypto.tink.shaded.protobuf.K_2.a(output, "output")
        target = output
        // After this assignment, writeGroupBytes (which passes target.a) and writeNestedMessage
        // (which passes this) hand the schema the same object.
        output.a = this
    }

    /**
     * Builds one ArcSegment array per interval between consecutive times: n times give n - 1
     * intervals, and interval i joins row values[i] to row values[i + 1]. values needs at least
     * times.size rows and modes at least times.size - 1 entries; empty times makes count negative
     * and the allocation throw.
     */
    constructor(modes: IntArray, times: FloatArray, values: Array<FloatArray>) {
        kind = 22
        val count = times.size - 1
        val arcs = arrayOfNulls<Array<ArcSegment?>>(count)
        var lastMode = 1
        var mode = 1
        for (i in 0 until count) {
            // Maps the segment type to an arc mode; type 3 alternates between modes 1 and 2.
            when (modes[i]) {
                // Worked case: modes 3, 3, 1, 3 give arc modes 2, 1, 1, 2, because each 3 flips
                // lastMode and 1 resets it. Only 1, 2 and 3 change lastMode, and a value outside
                // 0..5 keeps the previous interval's mode.
                0 -> mode = 3
                1 -> {
                    lastMode = 1
                    mode = lastMode
                }
                2 -> {
                    lastMode = 2
                    mode = lastMode
                }
                3 -> {
                    lastMode = if (lastMode != 1) 1 else 2
                    mode = lastMode
                }
                4 -> mode = 4
                5 -> mode = 5
            }
            val points = values[i]
            // Rows are read as pairs, so this is half the row length rounded up; a row of 4 floats
            // gives 2 segments using indices 0, 1 and 2, 3.
            val segmentCount = points.size % 2 + points.size / 2
            val segments = arrayOfNulls<ArcSegment>(segmentCount)
            for (j in 0 until segmentCount) {
                val k = j * 2
                // Each segment is given the interval's start and end times, then the pair at k, k
                // + 1 from row i and the same pair from row i + 1.
                segments[j] = ArcSegment(
                    mode, times[i], times[i + 1], values[i][k], values[i][k + 1],
                    values[i + 1][k], values[i + 1][k + 1])
            }
            arcs[i] = segments
        }
        target = arcs
    }

    constructor(bundle: Bundle?) {
        kind = 10
        // A null bundle is rejected with the message "data"; the copy below keeps later puts and
        // removals on the caller's bundle out of this wrapper.
        if (bundle == null) {
            throw NullPointerException("data")
        }
        target = Bundle(bundle)
    }

    /**
     * Chooses an empty container by kind: 8 is the deque that balance uses as its stack, 15 and 17
     * start at false and 0, and any other kind gets a DefaultHolder.
     */
    constructor(kind: Int, tag: Byte) {
        this.kind = kind
        target = when (kind) {
            8 -> ArrayDeque<Any?>()
            15 -> AtomicBoolean(false)
            17 -> AtomicInteger(0)
            else -> DefaultHolder()
        }
    }

    constructor(uri: Uri, description: ClipDescription, linkUri: Uri) {
        kind = 11
        // N_MR1 is API level 25; older platforms get ContentUriHolder instead, with a fixed last
        // argument of 3.
        target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            InputContentWrapper(uri, description, linkUri)
        } else {
            ContentUriHolder(uri, description, linkUri, 3)
        }
    }

    constructor(data: ClipData, source: Int) {
        kind = 4
        // setFlagsValue, setLinkUri, setExtras and build all cast target to ContentInfo.Builder,
        // so they expect an instance made here or one given such a builder.
        target = ContentInfoHelper.createBuilder(data, source)
    }

    constructor(ratio: Float, stiffness: Float, threshold: AnimVector?) {
        kind = 24
        val animations: Any =
            if (threshold != null) SpringVectorAnimations(ratio, stiffness, threshold)
            else PayloadWrapper(ratio, stiffness)
        // With a threshold the animations come from SpringVectorAnimations; without one a kind-23
        // wrapper is used, whose get returns its SpringFloatSpec for every index. The result is
        // wrapped in B_2 with 21, which isActive and the four VectorSpec methods cast target to.
        target = B_2(animations, 21)
    }

    constructor(ratio: Float, stiffness: Float) {
        kind = 23
        target = SpringFloatSpec(ratio, stiffness, 4)
    }

    override fun setFlagsValue(flags: Int) {
        ContentInfoHelper.setFlags((target as ContentInfo.Builder), flags)
    }

    override fun setLinkUri(uri: Uri?) {
        ContentInfoHelper.setLinkUri((target as ContentInfo.Builder), uri)
    }

    override fun setExtras(bundle: Bundle?) {
        ContentInfoHelper.setExtras((target as ContentInfo.Builder), bundle)
    }

    /**
     * Each call builds a new ContentInfo from the builder's current settings and wraps it for the
     * caller.
     */
    override fun build(): ContentPayload {
        return ContentPayload(ObjectWrapper((target as ContentInfo.Builder).build()))
    }

    /**
     * Each ElementSource getter reads one field of the ElementInfoParcel in target; a nested
     * parcel is copied into the matching result type and a null field gives null.
     */
    override fun getAddressInfo(): AddressInfo? {
        val addressInfo: AddressInfoParcel? = (target as ElementInfoParcel).addressInfo
        if (addressInfo != null) {
            return AddressInfo(addressInfo.type, addressInfo.first, addressInfo.second)
        }
        return null
    }

    /**
     * The first UrlInfo argument is fixed at 4 here and at 3 in getMediaUrl, so results from the
     * two sources carry different values.
     */
    override fun getUrl(): UrlInfo? {
        val url = (target as ElementInfoParcel).url
        if (url != null) {
            return UrlInfo(4, url.first, url.second)
        }
        return null
    }

    override fun getPoints(): Array<Point>? {
        return (target as ElementInfoParcel).points
    }

    override fun getTextInfo(): TextInfo? {
        val textInfo: TextInfoParcel? = (target as ElementInfoParcel).textInfo
        if (textInfo == null) {
            return null
        }
        return TextInfo(
            textInfo.first, textInfo.second, textInfo.third,
            textInfo.fourth, textInfo.fifth, textInfo.sixth, textInfo.seventh,
            textInfo.eighth, textInfo.ninth, textInfo.tenth, textInfo.eleventh,
            textInfo.twelfth, textInfo.thirteenth, textInfo.fourteenth)
    }

    /**
     * Tracks minimum and maximum x and y; points (1, 5), (4, 2) and (3, 7) give Rect(1, 2, 4, 7).
     * An empty array keeps the starting extremes, giving Rect(Int.MAX_VALUE, Int.MAX_VALUE,
     * Int.MIN_VALUE, Int.MIN_VALUE).
     */
    override fun getBounds(): Rect? {
        val elementInfo = target as ElementInfoParcel
        if (elementInfo.points == null) {
            return null
        } else {
            var minY: Int = Int.MAX_VALUE
            var maxY: Int = Int.MIN_VALUE
            var minX: Int = Int.MAX_VALUE
            var maxX: Int = Int.MIN_VALUE
            for (i in 0 until elementInfo.points!!.size) {
                minX = Math.min(minX, elementInfo.points!![i].x)
                maxX = Math.max(maxX, elementInfo.points!![i].x)
                minY = Math.min(minY, elementInfo.points!![i].y)
                maxY = Math.max(maxY, elementInfo.points!![i].y)
            }
            return Rect(minX, minY, maxX, maxY)
        }
    }

    /**
     * The elvis return gives null when the parcel has no boolean info; each optional value is
     * wrapped in InfoValue only when present and stays null otherwise.
     */
    override fun getBooleanInfo(): InfoRecord? {
        val elementBooleanInfo: BooleanInfoParcel =
            (target as ElementInfoParcel).booleanInfo ?: return null
        return InfoRecord(
            elementBooleanInfo.first,
            elementBooleanInfo.second, elementBooleanInfo.third,
            elementBooleanInfo.fourth,
            elementBooleanInfo.fifth,
            if (elementBooleanInfo.firstValue == null) null else InfoValue(
                elementBooleanInfo.firstValue!!.rawValue), if (elementBooleanInfo.secondValue == null) null else InfoValue(
                elementBooleanInfo.secondValue!!.rawValue))
    }

    /**
     * A missing header stays null, while missing arrays become empty lists and null elements
     * inside arrays are skipped, so the four lists passed on are never null.
     */
    override fun getChannelInfo(): InfoRecord? {
        val elementChannelInfo: ChannelInfoParcel =
            (target as ElementInfoParcel).channelInfo ?: return null
        val header = elementChannelInfo.header
        val headerRecord: InfoRecord? = if (header == null) {
            null
        } else {
            InfoRecord(
                header.first, header.second, header.third, header.fourth,
                header.fifth, header.sixth, header.seventh)
        }
        val first = elementChannelInfo.first
        val second = elementChannelInfo.second
        val touchInfoParcels = elementChannelInfo.touchInfos
        val touchInfos = ArrayList<TouchInfo>()
        if (touchInfoParcels != null) {
            for (parcel in touchInfoParcels) {
                if (parcel != null) {
                    touchInfos.add(TouchInfo(parcel.text, parcel.type))
                }
            }
        }
        val mediaInfoParcels = elementChannelInfo.mediaInfos
        val mediaInfos = ArrayList<MediaInfo>()
        if (mediaInfoParcels != null) {
            for (parcel in mediaInfoParcels) {
                if (parcel != null) {
                    mediaInfos.add(MediaInfo(parcel.type, parcel.first, parcel.second, parcel.third))
                }
            }
        }
        val texts = elementChannelInfo.texts
        // asList wraps the array instead of copying it, and unlike the other arrays its null
        // elements are kept.
        val textList: List<String?> = if (texts != null) texts.asList() else ArrayList()
        val entryParcels = elementChannelInfo.entries
        val entries = ArrayList<ChannelEntry>()
        if (entryParcels != null) {
            for (parcel in entryParcels) {
                if (parcel != null) {
                    entries.add(ChannelEntry(parcel.type, parcel.lines))
                }
            }
        }
        return InfoRecord(headerRecord, first, second, touchInfos, mediaInfos, textList, entries)
    }

    override fun getData(): ByteArray? {
        return (target as ElementInfoParcel).data
    }

    override fun getFlags(): Int {
        return (target as ElementInfoParcel).flags
    }

    override fun getRegion(): String? {
        return (target as ElementInfoParcel).region
    }

    override fun getTitle(): String? {
        return (target as ElementInfoParcel).title
    }

    override fun getFormat(): Int {
        return (target as ElementInfoParcel).format
    }

    override fun getMediaUrl(): UrlInfo? {
        val mediaUrl = (target as ElementInfoParcel).mediaUrl
        if (mediaUrl != null) {
            return UrlInfo(3, mediaUrl.first, mediaUrl.second)
        }
        return null
    }

    override fun getTouchInfo(): TouchInfo? {
        val touchInfo: TouchInfoParcel? = (target as ElementInfoParcel).touchInfo
        if (touchInfo == null) {
            return null
        }
        return TouchInfo(touchInfo.text, touchInfo.type)
    }

    override fun getMediaInfo(): MediaInfo? {
        val mediaInfo: MediaInfoParcel? = (target as ElementInfoParcel).mediaInfo
        if (mediaInfo == null) {
            return null
        }
        return MediaInfo(mediaInfo.type, mediaInfo.first, mediaInfo.second, mediaInfo.third)
    }

    override fun getPhoneInfo(): PhoneInfo? {
        val phoneInfo: PhoneInfoParcel? = (target as ElementInfoParcel).phoneInfo
        if (phoneInfo == null) {
            return null
        }
        return PhoneInfo(phoneInfo.first, phoneInfo.second)
    }

    /**
     * Builds a dynamic proxy for java.util.function.Consumer, loaded through the ClassLoader in
     * target, whose calls go to a ConsumerInvocationHandler made from consumerType and consumer.
     * addWindowLayoutInfoListener(Activity, Consumer) is invoked on extensionGuard by reflection.
     * The returned subscription holds the removeWindowLayoutInfoListener method, extensionGuard
     * and the same proxy. Missing classes or methods surface as exceptions from loadClass,
     * getMethod or invoke.
     */
    fun registerWindowLayoutListener(
        extensionGuard: Any,
        consumerType: kotlin.jvm.internal.e_2,
        activity: Activity,
        consumer: ConsumerCallback,
    ): ListenerSubscription {
        val args = arrayOfNulls<Any>(2)
        args[0] = activity
        val handler = ConsumerInvocationHandler(consumerType, consumer)
        val listener: Any =
            Proxy.newProxyInstance(
                (target as ClassLoader),
                arrayOf<Class<*>>(consumerClass),
                handler,
            )
        args[1] = listener
        extensionGuard.javaClass.getMethod(
            "addWindowLayoutInfoListener", Activity::class.java, consumerClass)
            .invoke(extensionGuard, *args)
        val unregister: Method =
            extensionGuard.javaClass.getMethod(
                "removeWindowLayoutInfoListener", consumerClass)
        return ListenerSubscription(unregister, extensionGuard, listener)
    }

    /**
     * Loaded anew on every access, so registerWindowLayoutListener loads it three times;
     * ClassNotFoundException reaches the caller.
     */
    @get:Throws(ClassNotFoundException::class)
    val consumerClass: Class<*>
        get() {
            return (target as ClassLoader).loadClass("java.util.function.Consumer")
        }

    fun writeMessage(
        fieldNumber: Int,
        value: androidx.datastore.preferences.protobuf.i_2,
    ) {
        val target = this.target as androidx.datastore.preferences.protobuf.p_2
        target.k(fieldNumber, value)
    }

    /**
     * Follows the protobuf length-delimited layout: a tag for fieldNumber with wire type 2, then
     * the byte count, then the bytes. value must also be of type j, or the cast throws
     * ClassCastException.
     */
    fun writeBytes(fieldNumber: Int, value: com.google.crypto.tink.shaded.protobuf.k_2) {
        val target =
            this.target as com.google.crypto.tink.shaded.protobuf.o_2
        target.q(fieldNumber, 2 /* wire type */)
        target.s(value.size())
        val literal = value as com.google.crypto.tink.shaded.protobuf.j
        target.j(literal.s, literal.l(), literal.size())
    }

    /**
     * Writes one protobuf MessageSet item: a group opened on field 1, fieldNumber as field 2, the
     * payload as length-delimited field 3, then the group closed on field 1. A byte string is
     * written as raw bytes; any other value is cast to b0_2 and E_2, and d(null) supplies its
     * length.
     */
    fun writeMessageSetItem(fieldNumber: Int, value: Any) {
        val target =
            this.target as com.google.crypto.tink.shaded.protobuf.o_2
        if (value is com.google.crypto.tink.shaded.protobuf.k_2) { // ByteString is wire type 2
            target.q(1 /* field number */, 3 /* wire type */)
            target.r(2 /* field number */, fieldNumber)
            target.q(3 /* field number */, 2 /* wire type */)
            target.s(value.size())
            val literal = value as com.google.crypto.tink.shaded.protobuf.j
            target.j(literal.s, literal.l(), literal.size())
            target.q(1 /* field number */, 4 /* wire type */)
        } else {
            // A message, written with its own writeTo.
            val message = value as b0_2
            target.q(1 /* field number */, 3 /* wire type */)
            target.r(2 /* field number */, fieldNumber)
            target.q(3 /* field number */, 2 /* wire type */)
            val generated = message as com.google.crypto.tink.shaded.protobuf.E_2
            target.s(generated.d(null))
            generated.B(target)
            target.q(1 /* field number */, 4 /* wire type */)
        }
    }

    fun writeGroup(
        fieldNumber: Int,
        value: Any,
        schema: l0_2,
    ) {
        val target =
            this.target as androidx.datastore.preferences.protobuf.p_2
        val message = value as Y_2
        // Groups have no length prefix; the schema's output sits between a start tag (wire type 3)
        // and an end tag (wire type 4) for the same fieldNumber, in that order.
        target.y(fieldNumber, 3)
        schema.f(message, target.a)
        target.y(fieldNumber, 4)
    }

    fun writeGroupBytes(
        fieldNumber: Int,
        value: Any,
        schema: n0_2,
    ) {
        val target =
            this.target as com.google.crypto.tink.shaded.protobuf.o_2
        val message = value as b0_2
        // Same group framing as writeGroup on the o_2 output; the schema receives target.a, which
        // the o_2 constructor set to this wrapper.
        target.q(fieldNumber, 3)
        schema.i(message, target.a)
        target.q(fieldNumber, 4)
    }

    @Throws(WriteException::class)
    fun writeGroupField(
        fieldNumber: Int,
        value: Any,
        schema: h1_2,
    ) {
        val message = value as W0_2
        val target =
            this.target as r0_2
        // Same group framing on the r0_2 output, with the start and end tags around the schema's
        // output.
        target.m(fieldNumber, 3 /* wire type */)
        schema.g(message, target.a)
        target.m(fieldNumber, 4 /* wire type */)
    }

    @Throws(WriteException::class)
    fun writeMessageField(
        fieldNumber: Int,
        value: Any,
        schema: h1_2,
    ) {
        val message = value as W0_2
        val target =
            this.target as r0_2
        // The tag is computed inline as (fieldNumber shl 3) or 2, so field 5 gives 42. The length
        // from e(schema) is written before the body, so it must match the byte count the schema
        // then writes.
        target.o(fieldNumber shl 3 or 2 /* wire type */)
        target.o((message as f0_2).e(schema))
        schema.g(message, target.a)
    }

    fun writeNestedMessage(
        fieldNumber: Int,
        value: Any,
        schema: n0_2,
    ) {
        val message = value as com.google.crypto.tink.shaded.protobuf.a_2

        // Wire format for messages is:
        // Tag, VarInt length, <Data of length size>
        val target =
            this.target as com.google.crypto.tink.shaded.protobuf.o_2
        target.q(fieldNumber, 2 /* wire type */)
        target.s(message.d(schema))
        // The schema receives this wrapper directly instead of target.a; for a wrapper from the
        // o_2 constructor the two are the same object.
        schema.i(message, this)
    }

    @Throws(WriteException::class)
    fun writeGroupMessage(fieldNumber: Int, value: Any) {
        val target =
            this.target as r0_2
        if (value is q0_2) { // ByteString is wire type 2
            // Tag bytes are precomputed as (field shl 3) or wireType: 11 is field 1 with wire type
            // 3, 12 is field 1 with wire type 4, and 26 is field 3 with wire type 2, the same
            // MessageSet layout as writeMessageSetItem.
            target.o(11 /* group start */)
            target.n(2 /* field number */, fieldNumber)
            target.e(3 /* field number */, value)
            target.o(12 /* group end */)
        } else {
            // A message, written with its own writeTo.
            val message = value as W0_2
            target.o(11 /* group start */)
            target.n(2 /* field number */, fieldNumber)
            target.o(26 /* field 3, wire type 2 */)
            val generated = message as E0_2
            target.o(generated.f())
            generated.p(target)
            target.o(12 /* group end */)
        }
    }

    /** Merges a byte string into the stack of balanced rope pieces.  */
    fun balance(piece: q0_2) {
        @Suppress("UNCHECKED_CAST")
        val stack = target as ArrayDeque<q0_2>
        // A piece for which m() is true goes onto the stack, possibly after merging; any other
        // piece must be g1_2 and is split below.
        if (piece.m()) {
            var depthIndex = Arrays.binarySearch(g1_2.w, piece.j())
            if (depthIndex < 0) {
                // A miss in binarySearch returns -(insertion point) - 1, and these two steps turn
                // that into insertion point - 1. If the length falls between entries 2 and 3 of
                // the table, binarySearch returns -4 and depthIndex becomes 2.
                depthIndex++
                depthIndex = -depthIndex - 1
            }
            val minLength = g1_2.y(depthIndex + 1)
            // With an empty stack, or a top piece whose j() reaches minLength, the piece is simply
            // pushed below; otherwise the smaller pieces on top are combined first.
            if (!stack.isEmpty() && stack.peek().j() < minLength) {
                val smallerMinLength = g1_2.y(depthIndex)
                var newTree: q0_2 = stack.pop()
                while (!stack.isEmpty() && stack.peek().j() < smallerMinLength) {
                    val left = stack.pop()
                    // Popped pieces go on the left, so each concatenation keeps the order in which
                    // pieces were pushed.
                    newTree = g1_2(left, newTree)
                }
                var rope = g1_2(newTree, piece)
                while (!stack.isEmpty()) {
                    val length = rope.r
                    // Same miss conversion as above, then one step further up the table; merging
                    // stops once the top of the stack reaches that threshold.
                    var nextIndex = Arrays.binarySearch(g1_2.w, length)
                    if (nextIndex < 0) {
                        nextIndex++
                        nextIndex = -nextIndex - 1
                    }
                    nextIndex++
                    val nextMinLength = g1_2.y(nextIndex)
                    if (stack.peek().j() >= nextMinLength) {
                        break
                    }
                    val left = stack.pop()
                    rope = g1_2(left, rope)
                }
                stack.push(rope)
                return
            }
            stack.push(piece)
            return
        }
        // Only g1_2 is accepted here, since the recursion below needs its s and t halves.
        if (piece !is g1_2) {
            throw IllegalArgumentException("Has a new type of ByteString been created? Found "
                .concat(piece.javaClass.toString()))
        }
        // Left half first, then right, so pieces reach the stack in their original order.
        balance(piece.s)
        balance(piece.t)
    }

    fun scrollBy(
        dx: Float,
        dy: Float,
        dWidth: Float,
        dHeight: Float,
    ) {
        val drawingContext = target as DrawingContext
        val canvas = drawingContext.currentCanvas()
        // packedSize() holds the width's float bits in its high 32 bits and the height's in its
        // low 32. Width shrinks by dWidth + dx and height by dHeight + dy; a 100 x 50 size with dx
        // 10, dWidth 5, dy 0 and dHeight 20 becomes 85 x 30.
        val width: Float = java.lang.Float.intBitsToFloat((drawingContext.packedSize() shr 32).toInt()) - (dWidth + dx)
        val height: Float = java.lang.Float.intBitsToFloat((drawingContext.packedSize() and 4294967295L).toInt()) - (dHeight + dy)
        // Repacks in the same layout; masking the low half with 4294967295L keeps the sign bits of
        // a negative height's bits out of the width half.
        val size = (java.lang.Float.floatToRawIntBits(height).toLong() and 4294967295L) or
                (java.lang.Float.floatToRawIntBits(width).toLong() shl 32)
        // A NaN dimension fails these >= comparisons too and is reported the same way as a
        // negative one.
        if (!(java.lang.Float.intBitsToFloat((size shr 32).toInt()) >= 0.0f
                    && java.lang.Float.intBitsToFloat((size and 4294967295L).toInt()) >= 0.0f)
        ) {
            Errors.throwIllegalArgument("Width and height must be greater than or equal to zero")
        }
        drawingContext.resize(size)
        canvas.translate(dx, dy)
    }

    /**
     * Only translates the current canvas; unlike scrollBy, the packed size is not changed.
     */
    fun scrollTo(x: Float, y: Float) {
        val drawingContext = target as DrawingContext
        val canvas = drawingContext.currentCanvas()
        canvas.translate(x, y)
    }

    fun removeChildAt(index: Int) {
        val recyclerView = target as RecyclerView
        // getChildAt returns null for an index with no child, in which case only removeViewAt
        // runs; otherwise the child's animation is cleared before removal.
        val child = recyclerView.getChildAt(index)
        if (child != null) {
            RecyclerView.F(child)
            child.clearAnimation()
        }
        recyclerView.removeViewAt(index)
    }

    /**
     * Only checks that target is a B_2; every instance that passes the cast answers false.
     */
    override fun isActive(): Boolean {
        target as B_2
        return false
    }

    override fun getDurationNanos(
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector,
    ): Long {
        // The four VectorSpec methods pass their arguments unchanged to the B_2 built by the
        // kind-24 constructor.
        return (target as B_2).c(initialValue, targetValue, initialVelocity)
    }

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector,
    ): AnimVector {
        return (target as B_2).g(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun getEndVelocity(
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector,
    ): AnimVector {
        return (target as B_2).h(initialValue, targetValue, initialVelocity)
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector,
    ): AnimVector {
        return (target as B_2).t(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun get(index: Int): FloatSpec {
        // index is ignored: every index gets the single SpringFloatSpec from the kind-23
        // constructor.
        return target as SpringFloatSpec
    }

    override fun onValueChanged(value: Int) {
        // Nothing to do.
    }

    override fun onModeChanged(mode: Int) {
        // Nothing to do.
    }

    override fun onFailure(error: Throwable) {
        // Kind 1 ends a recording's encodings and any other kind reports an encoder error with
        // code 0. In the kind-1 branch, a recording that is already closed is left as it is.
        when (kind) {
            1 -> {
                val recorder = target as RecordingController
                StateChecks.checkState(
                    "In-progress recording shouldn't be null", recorder.activeRecording != null)
                if (!recorder.activeRecording.closed) {
                    DebugLog.debug("Recorder", "Encodings end with error: " + error)
                    // Passes 8 when no recordingError is stored yet and 6 otherwise.
                    recorder.finishRecording(if (recorder.recordingError == null) 8 else 6)
                }
            }
            else -> (target as EncoderController).reportError(0, "Unable to acquire InputBuffer.", error)
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            1 -> {
                DebugLog.debug("Recorder", "Encodings end successfully.")
                val recorder = target as RecordingController
                recorder.finishRecording(recorder.successState)
            }
            else -> {
                // Here result is the acquired InputBuffer, submitted as an end-of-stream marker:
                // timestamp from the encoder's time provider, endOfStream set, then complete. A
                // buffer already terminated throws after the timestamp is set but before the other
                // changes.
                val buffer = result as InputBuffer
                val encoder = target as EncoderController
                buffer.setTimestamp(encoder.timeProvider.currentTime())
                if (buffer.terminated.get()) {
                    throw IllegalStateException("The buffer is submitted or canceled.")
                }
                buffer.endOfStream = true
                buffer.complete()
                // When the buffer's termination future finishes, ObjectWrapper(this, 8) is called
                // back on the encoder's executor.
                FutureUtils.addCallback(
                    FutureUtils.wrapFuture(buffer.terminationFuture),
                    ObjectWrapper(this, 8),
                    encoder.executor,
                )
            }
        }
    }

    override fun onItemChanged(item: MenuModel, immediate: Boolean) {
        // A change on a sub-menu first closes that sub-menu's root menu with false; the change is
        // then forwarded to the presenter's callback if one is set.
        if (item is SubMenuModel) {
            item.parentMenu.rootMenu()
                .close(false)
        }
        val callback: PresenterCallback? = (target as ActionPresenter).callback
        if (callback != null) {
            callback.onItemChanged(item, immediate)
        }
    }

    override fun postDelayedRemoval(event: MenuModel, token: MenuItemModel) {
        val target = this.target as CascadingPopup
        val handler = target.handler
        // A null token matches every pending callback and message, so everything queued on the
        // popup handler is dropped before the new runnable is posted.
        handler.removeCallbacksAndMessages(null)
        val presenters = target.shownMenus

        // Find the shown menu that belongs to the event.
        var menuIndex = 0
        val count: Int = presenters.size
        // Linear search by identity (===), not equals; with no match menuIndex becomes -1 and
        // nothing is posted.
        while (true) {
            if (menuIndex >= count) {
                menuIndex = -1
                break
            }
            if (event === (presenters.get(menuIndex) as ShownMenuInfo).menu) {
                break
            }
            menuIndex++
        }
        if (menuIndex == -1) {
            return
        }
        // The runnable gets the menu shown just after the matched one, or null when the match is
        // last; with three shown menus and a match at index 2 there is no next item.
        val startCloseAnimIndex =
            menuIndex + 1
        val nextCloseAnimItem: ShownMenuInfo? =
            if (startCloseAnimIndex < presenters.size) {
                presenters.get(startCloseAnimIndex) as ShownMenuInfo
            } else {
                null
            }
        // The runnable is posted with event as its token 200 ms from now in uptime, which lets
        // onMenuItemRemoved cancel it through that token.
        handler.postAtTime(
            HoverRunnable(this, nextCloseAnimItem, token, event),
            event,
            SystemClock.uptimeMillis() + 200L,
        )
    }

    override fun onMenuItemClicked(item: MenuModel, menuItem: MenuItem): Boolean {
        // Only checks that target is a Toolbar and reports the click as not handled.
        target as Toolbar
        return false
    }

    override fun onMenuItemRemoved(item: MenuModel, menuItem: MenuItem) {
        val target = this.target as CascadingPopup
        target.handler.removeCallbacksAndMessages(item)
    }

    override fun isItemActive(item: MenuModel): Boolean {
        val target: BaseMenuPresenter = this.target as ActionPresenter
        // The presenter's own root menu is never active. Any other item must be a SubMenuModel
        // with a non-null menuItem, or the cast or !! throws before the callback is consulted;
        // with no callback the result is false.
        if (item === target.menu) {
            return false
        }
        // Fails fast when the sub-menu has no item.
        (item as SubMenuModel).menuItem!!
        val callback: PresenterCallback? = target.callback
        if (callback != null) {
            return callback.isItemActive(item)
        }
        return false
    }

    override fun addItemsTo(menu: MenuModel) {
        val target = this.target as Toolbar
        val toolbarMenu = target.p.I
        // Returns early while the menu reached through target.p.I is showing; otherwise each
        // element of target.V.b is cast to Z_2 and its a.t is called with menu.
        if (toolbarMenu != null && toolbarMenu.isMenuShowing()) {
            return
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed during
        // the loop do not disturb it.
        for (listener in target.V.b as CopyOnWriteArrayList<*>) {
            (listener as Z_2).a.t(menu)
        }
    }
}
