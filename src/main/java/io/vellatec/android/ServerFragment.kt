/*
 * Hosts the server list. It builds the RecyclerView with a linear or grid layout, creates the
 * adapter and keeps a reference to it, then reloads that adapter each time a SERVER_LOADED
 * notification arrives. The column count comes from the fragment arguments set by newInstance. The
 * SERVER_LOADED subscription is disposed on detach, and the list's adapter is cleared when the
 * view is destroyed.
 */
package io.vellatec.android

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.peltatia.android.model.Server
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.SERVER_LOADED
import io.reactivex.disposables.Disposable

/**
 * A fragment representing a list of Items.
 */
class ServerFragment : Fragment(), OnListFragmentInteractionListener {

    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    private var disposable: Disposable? = null
    private var adapter: MyServerRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, which the layout choice below treats as a
            // single column.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {
        val view = inflater.inflate(R.layout.fragment_server_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                // A count of 0 or 1 gives a vertical list; newInstance(3) gives a grid of three
                // columns.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // Inside with(view) this sets the RecyclerView's own adapter; the qualified line
                // below copies it into the fragment's field, which refresh uses.
                adapter = MyServerRecyclerViewAdapter(listener)
                this@ServerFragment.adapter = adapter as MyServerRecyclerViewAdapter
            }
        }
        // onCreateView can run again while the fragment stays attached, so the previous
        // subscription is dropped before a new one is made, keeping one refresh per notification.
        disposable?.dispose()
        disposable = NotificationService.register(SERVER_LOADED).subscribe({
            refresh()
        }, {
          Log.e(TAG, it.toString())
        })
        return view
    }

    override fun onDestroyView() {
        // Recycles the rows, so that their holders stop listening for "PING_SERVER".
        (view as? RecyclerView)?.adapter = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        disposable?.dispose()
        listener = null
    }

    override fun onListFragmentInteraction(item: Server) {

    }

    fun refresh() {
        adapter?.reload()
    }

    companion object {

        const val TAG = "ServerFragment"

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
                ServerFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}
