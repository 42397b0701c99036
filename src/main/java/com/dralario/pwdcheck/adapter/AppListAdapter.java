/*
 * Binds a list of AppInfo to item_app_data rows. The texts are shown as already formatted by
 * whoever fills the list, and only the receive and send labels are added here. The adapter keeps
 * the caller's list rather than a copy. Changes to that list therefore show once the caller
 * notifies the adapter.
 */
package com.dralario.pwdcheck.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.model.AppInfo;

import java.util.List;

/**
 * One row an app: icon, name, and received, sent and total traffic.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    private Context context;
    private List<AppInfo> list;

    public AppListAdapter(Context context, List<AppInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Looks up the five views once per row, so binding only sets values.
     */
    static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView rx;
        TextView tx;
        TextView total;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_app_icon);
            name = view.findViewById(R.id.tv_app_name);
            rx = view.findViewById(R.id.tv_rx);
            tx = view.findViewById(R.id.tv_tx);
            total = view.findViewById(R.id.tv_total);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_app_data, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AppInfo info = list.get(position);
        // Every view is set on each bind, because a recycled row would otherwise keep the previous
        // app's icon or texts.
        holder.icon.setImageDrawable(info.getIcon());
        holder.name.setText(info.getAppName());
        holder.rx.setText("接收：" + info.getRxText());
        holder.tx.setText("发送：" + info.getTxText());
        holder.total.setText(info.getTotalText());
    }

    @Override
    public int getItemCount() {
        // Reads the list's size on every call, so the list must not be null.
        return list.size();
    }
}
