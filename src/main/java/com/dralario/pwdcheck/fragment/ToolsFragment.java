/*
 * Builds the Tools tab: it inflates the layout, loads a banner ad for the current ad channel
 * through BaseFragment.loadAd and gives four tool rows their activities. The backup row and the
 * separator are always made visible. The optional group is hidden when the application's
 * hideAppManager flag is set. Each row handler starts an explicit intent using the host activity
 * captured in onCreateView.
 */
package com.dralario.pwdcheck.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.activity.AppsDataActivity;
import com.dralario.pwdcheck.activity.AppsInfoActivity;
import com.dralario.pwdcheck.activity.DevicesActivity;
import com.dralario.pwdcheck.activity.PwdBackupActivity;
import com.dralario.pwdcheck.activity.WifiApplication;

public class ToolsFragment extends BaseFragment
{

    private View rootView;
    private LinearLayout appsDataLayout;
    private LinearLayout devicesLayout;
    private LinearLayout appsInfoLayout;
    private LinearLayout backupLayout;
    private LinearLayout optionalLayout;
    private View separator;
    private Context context;

    public static ToolsFragment newInstance()
    {
        return new ToolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The base Fragment result is not used; the tab layout inflated next is the view this
        // method returns.
        super.onCreateView(inflater, parent, savedInstanceState);
        rootView = inflater.inflate(R.layout.tab_tools, parent, false);

        // Each channel gets its own slot id; loadAd checks the channel and the showAd switch
        // again, so other channel values or ads turned off load nothing.
        if (WifiApplication.getInstance().adChannel == 2)
        {   //加载广告
            loadAd(rootView, "TOOLS_AD_SLOT_ID_2");
        } else if (WifiApplication.getInstance().adChannel == 1)
        {
            loadAd(rootView, "AD_SLOT_ID_1");
        }

        // Captured after loadAd and reused by every row handler as the intent context.
        context = getActivity();

        /* 应用流量 */
        appsDataLayout = rootView.findViewById(R.id.layout_apps_data);
        /* 设备 */
        devicesLayout = rootView.findViewById(R.id.layout_devices);
        /* 应用信息 */
        appsInfoLayout = rootView.findViewById(R.id.layout_apps_info);
        /* 密码备份 */
        backupLayout = rootView.findViewById(R.id.layout_backup);
        /* 可选工具 */
        optionalLayout = rootView.findViewById(R.id.layout_optional);
        /* 分割线 */
        separator = rootView.findViewById(R.id.view_separator);

        // Set visible whatever visibility the layout declares, so the backup row and the separator
        // always appear.
        backupLayout.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        //可选工具是否显示
        if (WifiApplication.getInstance().hideAppManager)
        {
            // GONE collapses the whole optional group so it takes no space in the list.
            optionalLayout.setVisibility(View.GONE);
        } else
        {
            optionalLayout.setVisibility(View.VISIBLE);
        }

        // 应用流量
        appsDataLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // All four handlers follow the same pattern: an explicit intent to one activity,
                // with no extras.
                Intent intent = new Intent(context, AppsDataActivity.class);
                startActivity(intent);
            }
        });

        // 设备
        devicesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, DevicesActivity.class);
                startActivity(intent);
            }
        });

        // 应用信息
        appsInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, AppsInfoActivity.class);
                startActivity(intent);
            }
        });

        // 密码备份
        backupLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, PwdBackupActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

}
