/*
 * Shows PasswordItem rows from item_password and hands the tapped item to one of two listeners set
 * after construction. The listeners are read when a tap happens, not when the row is bound.
 * Setting or replacing them later therefore affects rows already on screen. With no listener set,
 * taps do nothing.
 */
package com.dralario.pwdcheck.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.model.PasswordItem;

import java.util.List;

/**
 * One row a saved hotspot: name, password and security type. Tapping the row or its QR button
 * tells the matching listener.
 */
public class PasswordAdapter extends RecyclerView.Adapter<PasswordAdapter.Holder> {

    /**
     * Receives the item of the tapped row.
     */
    public interface PasswordClickListener {
        void onPasswordClick(PasswordItem item);
    }

    /**
     * Receives the item whose QR button was tapped.
     */
    public interface PasswordEncryptListener {
        void onEncryptClick(PasswordItem item);
    }

    private Context context;
    private List<PasswordItem> list;
    private PasswordClickListener clickListener;
    private PasswordEncryptListener encryptListener;

    public PasswordAdapter(Context context, List<PasswordItem> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnPasswordClickListener(PasswordClickListener listener) {
        clickListener = listener;
    }

    public void setOnPasswordEncryptListener(PasswordEncryptListener listener) {
        encryptListener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView ssid;
        TextView password;
        TextView qr;

        Holder(View view) {
            super(view);
            ssid = view.findViewById(R.id.tv_ssid);
            password = view.findViewById(R.id.tv_password);
            qr = view.findViewById(R.id.tv_qr);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_password, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Marked final so the click listeners below capture this row's item. A rebind for another
        // position installs new listeners.
        final PasswordItem item = list.get(position);
        holder.ssid.setText(item.ssid);
        // String concatenation shows a null password or security as the text "null". For example,
        // password abc123 with WPA shows "密码：abc123  加密：WPA".
        holder.password.setText("密码：" + item.password + "  加密：" + item.security);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onPasswordClick(item);
                }
            }
        });
        holder.qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (encryptListener != null) {
                    encryptListener.onEncryptClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
