/*
 * Shows the neighbours listed in the kernel's ARP table, read once on creation into a plain list
 * of IP and MAC rows.
 */
package com.dralario.pwdcheck.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileReader;
import com.dralario.pwdcheck.R;

import java.util.ArrayList;
import java.util.List;


/**
 * The devices on the current network: the IP and MAC of each row of the ARP table.
 */
public class DevicesActivity extends BaseActivity {

    /**
     * One "IP\nMAC" entry per row of the table after its header, leaving out incomplete rows
     * (flags 0x0 or an all-zero MAC), which are no devices; an unreadable table gives none.
     */
    public static List<String> readArpTable(String path) {
        List<String> devices = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // This first read consumes the header line, so the loop starts at the first data row.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.trim().split("\\s+");
                if (tokens.length >= 4 && !"0x0".equals(tokens[2]) && !"00:00:00:00:00:00".equals(tokens[3])) {
                    devices.add(tokens[0] + "\n" + tokens[3]);
                }
            }
        } catch (Exception e) {
            // Any failure stops the reading, and a missing file fails at once. Rows gathered
            // before the failure are still returned.
            e.printStackTrace();
        }
        return devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        WifiApplication.getInstance().addActivity(this);
        setTitleText("设备");
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                readArpTable("/proc/net/arp")));
    }
}
