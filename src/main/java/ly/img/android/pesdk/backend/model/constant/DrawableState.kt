/*
 * Wraps a list of Android drawable state attribute ids and makes it Parcelable by writing it as
 * one int array and rebuilding an instance from that array. findBestMatch picks, from the
 * candidates, one that StateSet says applies to the given state and that shares the most values
 * with it. androidStates is filled once, when the companion object is initialized, with every
 * android.R.attr field whose name starts with "state_", keyed by field name.
 */
package ly.img.android.pesdk.backend.model.constant

import android.R
import android.os.Parcel
import android.os.Parcelable
import android.util.StateSet

class DrawableState(vararg array: Int) : Parcelable {

    val stateList: IntArray = array


    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(stateList)
    }

    constructor(array: Array<Int>) : this(*array.toIntArray())

    /**
     * Reads back the array that writeToParcel wrote, so both must keep the same single-array
     * layout.
     */
    constructor(parcel: Parcel) : this(*parcel.createIntArray()!!)


    companion object {
        @JvmStatic
        fun findBestMatch(state: DrawableState, available: Array<DrawableState>): DrawableState? {
            return findBestMatch(state.stateList, available)
        }

        @JvmStatic
        fun findBestMatch(state: IntArray, available: Array<DrawableState>): DrawableState? {
            var matchState: DrawableState? = null

            // Starting at -1 lets the first applicable candidate win even when it shares no
            // values, because 0 >= -1; for state [a, b] and candidates [a] and [a, b], the counts
            // are 1 and 2, so [a, b] is returned.
            var equalCount = -1
            for (searchState in available) {
                // StateSet decides whether the candidate applies at all; the inner loop below counts
                // its values that the state contains, and the candidate with the most is the best.
                if (StateSet.stateSetMatches(searchState.stateList, state)) {
                    var searchEqualCount = 0

                    // Start Test how many values from the search state array are contained in the state array
                    for (searchStateID in searchState.stateList) {
                        var match = false
                        for (stateID in state) {
                            if (stateID == searchStateID) {
                                match = true
                                break
                            }
                        }

                        if (match) {
                            searchEqualCount++
                        }
                    }
                    // End test

                    // Of equally good candidates the later one wins.
                    if (searchEqualCount >= equalCount) {
                        equalCount = searchEqualCount
                        matchState = searchState
                    }
                }
            }

            // Null when available is empty or no candidate applies.
            return matchState
        }

        @JvmField
        val androidStates: HashMap<String, Int>

        init {
            val hashMap = HashMap<String, Int>()
            val androidAttributesClass = R.attr::class.java

            val fields = androidAttributesClass.fields
            for (it in fields) {
                val name = it.name
                if (name.startsWith("state_")) {
                    // The field is static, so getInt takes null as its receiver.
                    hashMap[name] = it.getInt(null)
                }
            }
            androidStates = hashMap
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DrawableState> {
            override fun createFromParcel(source: Parcel) = DrawableState(source)
            override fun newArray(size: Int) = arrayOfNulls<DrawableState>(size)

        }
    }
}
