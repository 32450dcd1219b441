package io.vellatec.android

import io.peltatia.android.model.Server

/**
 * Callback invoked when a server in the list is selected.
 */
interface OnListFragmentInteractionListener {

    /**
     * Receives the clicked row's Server before it is stored as "activeServer".
     */
    fun onListFragmentInteraction(item: Server)
}
