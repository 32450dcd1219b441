/*
 * Lists the active servers of the current service and marks the one stored under the
 * "activeServer" setting. reload pulls the servers and that setting from Realm. A click stores a
 * new active server, posts SERVER_SELECTED and redraws so the marker moves. Each bound holder also
 * subscribes to PING_SERVER notifications and writes the measured latency into its row; that
 * subscription is replaced on rebind and disposed when the row is recycled.
 */
package io.vellatec.android

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.peltatia.android.model.Server
import io.peltatia.android.model.Service
import io.peltatia.android.model.Setting
import io.peltatia.android.utils.NotificationService
import io.peltatia.android.utils.PING_SERVER
import io.peltatia.android.utils.SERVER_SELECTED
import io.reactivex.disposables.Disposable
import io.realm.Realm

/**
 * [RecyclerView.Adapter] that can display a [Server] and makes a call to the
 * specified [OnListFragmentInteractionListener].
 */
class MyServerRecyclerViewAdapter(
    private val mListener: OnListFragmentInteractionListener?
        ) : RecyclerView.Adapter<MyServerRecyclerViewAdapter.ViewHolder>() {

    /**
     * Stays null until reload gets past its early return, so the list shows no rows before then.
     */
    private var servers: List<Server>? = null
    private var serverSetting: Setting? = null

    private val mOnClickListener: View.OnClickListener

    fun reload() {
        // With no current service, the old list and selection stay as they are and nothing is
        // redrawn.
        var service: Service = Service.current() ?: return
        serverSetting = Realm.getDefaultInstance().where(Setting::class.java).equalTo("key", "activeServer").findFirst()
        // Keeps servers whose newId starts with the service id plus " - " and whose status is 1;
        // for a service id of 7, "7 - a" matches but "17 - a" does not.
        servers = Realm.getDefaultInstance().where(Server::class.java)
            .beginsWith("newId", "${service.id} - ")
            .equalTo("status", 1)
            .findAll().map{it.clone()}
        notifyDataSetChanged()
    }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val server = v.tag as Server
            // Notify the listener, if any, that an item has been selected.
            mListener?.onListFragmentInteraction(server)
            // The returned setting replaces the cached one, so the redraw compares rows against
            // the newly chosen newId.
            serverSetting = Setting.putString("activeServer", server.newId)
            NotificationService.post(SERVER_SELECTED, true)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_server, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // servers is non-null here because getItemCount reports 0 rows while it is null, so no
        // bind happens then.
        val server = servers!![position]
        holder.countryText.text = server.country
        holder.nameText.text = server.name
        holder.server = server
        holder.latencyText.text = server.latency
        holder.setUpPing()
        if (server.newId == serverSetting?.stringValue) {
            holder.indicator.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned whether
            // selected or not.
            holder.indicator.visibility = View.INVISIBLE
        }

        with(holder.mView) {
            tag = server
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = servers?.size ?: 0

    // A recycled holder stops pinging; onBindViewHolder registers it again.
    override fun onViewRecycled(holder: ViewHolder) {
        holder.pingSubject?.dispose()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val countryText: TextView = mView.findViewById(R.id.server_country_text)
        val nameText: TextView = mView.findViewById(R.id.server_name_text)
        val latencyText: TextView = mView.findViewById(R.id.latency_text)
        val indicator: View = mView.findViewById(R.id.indicator)
        var pingSubject: Disposable? = null
        var server: Server? = null

        override fun toString(): String {
            return super.toString() + " '" + nameText.text + "'"
        }

        fun ping() {
            // Pings whichever server the holder is currently bound to. Errors are only logged, and
            // a result that comes after the holder is bound to another server is dropped.
            val pinged = server
            pinged?.ping()?.subscribe({ latency ->
                if (server?.newId == pinged.newId) latencyText.text = latency
            } ,{ t ->
                Log.e("ViewHolder", t.toString())
            })
        }

        fun setUpPing() {
            // Disposing first keeps a rebound holder to one subscription; otherwise each bind
            // would add another, and every PING_SERVER would ping several times.
            pingSubject?.dispose()
            pingSubject = NotificationService.register(PING_SERVER).subscribe { _ ->
                ping()
            }
        }
    }
}
