/*
 * Builds the About tab: it inflates the layout, loads a banner ad for the current ad channel,
 * shows the installed version name and gives each row an action. The rows hand off to other
 * screens through intents: the store page for rating, an about screen, a web view for the
 * agreement and privacy pages (given a title and address as extras) and a system share chooser. Ad
 * loading and teardown come from BaseFragment, which destroys the ad in onDestroyView.
 */
package com.dralario.pwdcheck.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.activity.AboutActivity;
import com.dralario.pwdcheck.activity.WebViewActivity;
import com.dralario.pwdcheck.activity.WifiApplication;

public class AboutFragment extends BaseFragment
{

    /**
     * Root of the inflated tab layout, also passed to loadAd, which looks up the ad container
     * inside it.
     */
    private LinearLayout rootView;
    private LinearLayout feedbackLayout;
    private LinearLayout aboutLayout;
    private LinearLayout shareLayout;
    private LinearLayout rateLayout;
    private LinearLayout privacyLayout;
    private LinearLayout agreementLayout;

    /**
     * Host activity captured in onCreateView and used as the intent context by the row handlers;
     * null until the view is created.
     */
    private Context context;

    /* 版本号 */
    private TextView versionText;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    /**
     * Sends a plain-text share through a chooser titled with the app name. The same message plus
     * link goes under the SMS, description, subject and text extras, so whichever app the user
     * picks finds it under the key it reads.
     */
    private void shareApp(String link)
    {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("sms_body", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + link);
        intent.putExtra("Kdescription", "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + link);
        intent.putExtra(Intent.EXTRA_SUBJECT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + link);
        intent.putExtra(Intent.EXTRA_TEXT, "我发现了一款非常好用的WiFi密码查看器，WiFi密码都能看哦！" + link);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name)));

    }

    /**
     * Opens AboutActivity with the captured context, so it needs onCreateView to have run first.
     */
    public void openAbout()
    {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        rootView = (LinearLayout) inflater.inflate(R.layout.tab_about, parent, false);

        // The slot id depends on the ad channel. loadAd still checks showAd, so no ad loads
        // when ads are off.
        if (WifiApplication.getInstance().adChannel == 2)
        {   //加载广告
            loadAd(rootView, "ABOUT_AD_SLOT_ID_2");
        } else if (WifiApplication.getInstance().adChannel == 1)
        {
            loadAd(rootView, "AD_SLOT_ID_1");
        }

        context = getActivity();

        /* 联系我们 */
        feedbackLayout = rootView.findViewById(R.id.layout_feedback);
        /* 给个好评 */
        rateLayout = rootView.findViewById(R.id.layout_rate);
        /* 关于应用 */
        aboutLayout = rootView.findViewById(R.id.layout_about);
        versionText = rootView.findViewById(R.id.version);
        /* 用户协议 */
        agreementLayout = rootView.findViewById(R.id.layout_agreement);
        /* 隐私政策 */
        privacyLayout = rootView.findViewById(R.id.layout_privacy);
        /* 分享应用 */
        shareLayout = rootView.findViewById(R.id.layout_share);


        // 获取本地开关
        prefs = getActivity().getSharedPreferences("my_config", Context.MODE_PRIVATE);
        // Opens the private my_config preferences, the same file BaseFragment.showPrompt reads its
        // do-not-show-again flags from.
        prefsEditor = prefs.edit();

        try
        {
            // Reads versionName of this app's own package; if the lookup fails the trace is
            // printed and the version view keeps its layout text.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            versionText.setText("当前版本：" + version);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        //给个好评
        rateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a market: URI carrying this app's package id, so any installed store app
                // handling that scheme can open the listing.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK starts the store in its own task instead of on this app's back stack.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // With no app handling market: URIs, startActivity throws
                    // ActivityNotFoundException; a short toast is shown instead.
                    Toast.makeText(getActivity(), "未找到应用市场", Toast.LENGTH_SHORT).show();
                }
            }
        });
        /* 联系我们 */
        feedbackLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        /* 关于此应用 */
        aboutLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openAbout();
            }
        });
        /* 用户协议 */
        agreementLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both legal rows open WebViewActivity with the same two extras, title and url,
                // differing only in their values.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "http://app.example/legal/protocol.html");
                startActivity(intent);
            }
        });
        /* 隐私政策 */
        privacyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://app.example/legal/privacy.html");
                startActivity(intent);
            }
        });
        /* 分享 */
        shareLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shares the same market: link as the rate row, built from the package name at
                // click time.
                shareApp("market://details?id=" + getActivity().getPackageName());
            }
        });

        return rootView;
    }

}
