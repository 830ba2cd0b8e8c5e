// Stands in for FragNav's transaction options (com.ncapdevi:frag-nav): the tree builds them with
// no option set, so they carry none.
package com.ncapdevi.fragnav

class FragNavTransactionOptions private constructor() {

    /**
     * This builder has no setters, unlike FragNav's, which sets animations and transitions.
     */
    class Builder {
        fun build() = FragNavTransactionOptions()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
