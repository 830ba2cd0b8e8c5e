// Stands in for FragNav (com.ncapdevi:frag-nav), which no registry here serves: one stack of
// fragments per tab, shown one at a time in a single container through the FragmentManager.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class FragNavController private constructor(builder: Builder) {

    private val fragmentManager = builder.fragmentManager
    private val containerId = builder.containerId
    private val stacks: List<MutableList<Fragment>>
    private var tagCount = 0

    /** Index of the tab shown, as given to switchTab. */
    var currentStackIndex = 0
        private set

    /** The fragment on top of the current tab's stack. */
    val currentFrag: Fragment?
        get() = stacks.getOrNull(currentStackIndex)?.lastOrNull()

    /** True when the current tab shows its root fragment. */
    val isRootFragment: Boolean
        get() = (stacks.getOrNull(currentStackIndex)?.size ?: 0) <= 1

    @JvmName("checkRootFragment")
    fun isRootFragment(): Boolean = isRootFragment

    init {
        val saved = builder.savedInstanceState?.getBundle(KEY_STATE)
        if (saved == null) {
            stacks = builder.rootFragments.map { mutableListOf(it) }
            if (stacks.isNotEmpty()) {
                commit { showTop(it) }
            }
        } else {
            // The FragmentManager has brought back the fragments themselves: find them by tag.
            tagCount = saved.getInt(KEY_TAG_COUNT)
            currentStackIndex = saved.getInt(KEY_CURRENT)
            stacks = builder.rootFragments.mapIndexed { index, root ->
                val restored = saved.getStringArrayList(KEY_STACK + index).orEmpty()
                        .mapNotNull { fragmentManager.findFragmentByTag(it) }
                if (restored.isEmpty()) mutableListOf(root) else restored.toMutableList()
            }
        }
    }

    fun switchTab(index: Int) {
        if (index == currentStackIndex && currentFrag?.tag != null) return
        if (index !in stacks.indices) throw IndexOutOfBoundsException("No tab $index")
        commit {
            currentFrag?.let { top -> it.detach(top) }
            currentStackIndex = index
            showTop(it)
        }
    }

    /**
     * The options are ignored here, while FragNav applies their animations and transition to the
     * transaction.
     */
    fun pushFragment(fragment: Fragment, options: FragNavTransactionOptions? = null) {
        commit {
            currentFrag?.let { top -> it.detach(top) }
            stacks[currentStackIndex].add(fragment)
            showTop(it)
        }
    }

    /** Pops the top fragment of the current tab; the root fragment stays. Returns whether one was popped. */
    fun popFragment(): Boolean {
        val stack = stacks.getOrNull(currentStackIndex) ?: return false
        // Here a pop at the root fragment returns false, while FragNav throws
        // UnsupportedOperationException when asked to pop the root.
        if (stack.size <= 1) return false
        commit {
            it.remove(stack.removeAt(stack.size - 1))
            showTop(it)
        }
        return true
    }

    /** Pops every fragment above the current tab's root. */
    fun clearStack() {
        val stack = stacks.getOrNull(currentStackIndex) ?: return
        if (stack.size <= 1) return
        commit {
            while (stack.size > 1) it.remove(stack.removeAt(stack.size - 1))
            showTop(it)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(KEY_STATE, Bundle().apply {
            putInt(KEY_TAG_COUNT, tagCount)
            putInt(KEY_CURRENT, currentStackIndex)
            stacks.forEachIndexed { index, stack ->
                putStringArrayList(KEY_STACK + index, ArrayList(stack.mapNotNull { it.tag }))
            }
        })
    }

    private fun showTop(transaction: FragmentTransaction) {
        val top = currentFrag ?: return
        // A fragment gets its tag when it is first added, so a tag means it is (or is about to be) in the manager.
        if (top.tag == null) {
            transaction.add(containerId, top, "fragnav_${currentStackIndex}_${tagCount++}")
        } else {
            transaction.attach(top)
        }
    }

    private fun commit(block: (FragmentTransaction) -> Unit) {
        val transaction = fragmentManager.beginTransaction()
        block(transaction)
        transaction.commit()
    }

    class Builder(internal val savedInstanceState: Bundle?,
                  internal val fragmentManager: FragmentManager,
                  internal val containerId: Int) {
        internal var rootFragments: List<Fragment> = emptyList()

        fun rootFragments(fragments: List<Fragment>): Builder {
            rootFragments = fragments
            return this
        }

        fun build() = FragNavController(this)
    }

    companion object {
        private const val KEY_STATE = "fragnav_state"
        private const val KEY_TAG_COUNT = "tag_count"
        private const val KEY_CURRENT = "current"
        private const val KEY_STACK = "stack_"

        @JvmStatic
        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
                Builder(savedInstanceState, fragmentManager, containerId)
    }
}
