/*
 * Shows the stored password entries in a pull-to-refresh list and lets the user copy, delete or
 * export each one as a QR code image. loadWifiList reads every entry from the DAO on a background
 * thread and fills the list that the adapter renders. Tapping an entry opens an options dialog,
 * and its buttons open the delete dialog or a QR dialog. The QR dialog can encode the entry in one
 * of three layouts and save the image to storage. The three dialogs and the current QR bitmap are
 * held in fields shared by these handlers, and onDestroy dismisses any dialog still open.
 */
package com.dralario.pwdcheck.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.adapter.PasswordAdapter;
import com.dralario.pwdcheck.model.PasswordItem;
import com.dralario.pwdcheck.db.GenericDao;
import com.dralario.pwdcheck.crypto.CipherUtil;
import com.dralario.pwdcheck.util.AppUtils;
import com.dralario.pwdcheck.myview.DividerItemDecoration;
import com.dralario.pwdcheck.myview.MyLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PwdBackupActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private GenericDao<PasswordItem> dao;
    /**
     * The adapter is given this same list instance, so each change here must be followed by a
     * notify call before the adapter sees it.
     */
    private List<PasswordItem> wifiList;
    private PasswordAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Context context;

    /**
     * Holds the last bitmap from buildQrDialog; the save and cancel handlers recycle it and set it
     * to null, so it is rebuilt each time a QR dialog is built.
     */
    private Bitmap qrBitmap;


    /**
     * Each of these is replaced with a new Dialog on every open, so a field only ever refers to
     * the most recently built dialog of its kind.
     */
    private Dialog qrDialog;
    private Dialog deleteDialog;
    private Dialog optionDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        dao = new GenericDao<PasswordItem>(this);
        context = this;
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);

        swipeRefreshLayout.setColorSchemeResources(R.color.app_primary, R.color.app_primary_dark, R.color.app_accent);
        swipeRefreshLayout.setOnRefreshListener(this);

        setTitleText("密码管理");

        wifiList = new ArrayList<>();
        adapter = new PasswordAdapter(this, wifiList);
        recyclerView.setAdapter(adapter);
        MyLayoutManager layoutManager = new MyLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1,
                getResources().getColor(R.color.divider2)));
        // A tap on a row builds a fresh options dialog for that entry and then shows it.
        adapter.setOnPasswordClickListener(new PasswordAdapter.PasswordClickListener() {
            @Override
            public void onPasswordClick(PasswordItem item) {
                showOptionDialog(item);
                optionDialog.show();
            }
        });
        // The encrypt action on a row goes straight to the QR dialog in layout 1, the encrypted
        // string.
        adapter.setOnPasswordEncryptListener(new PasswordAdapter.PasswordEncryptListener() {
            @Override
            public void onEncryptClick(PasswordItem item) {
                buildQrDialog(item, 1);
                qrDialog.show();
            }
        });

        loadWifiList();
        // Chooses which ad id to load from the application's channel value; for any channel other
        // than 1 or 2, no ad is loaded.
        if (WifiApplication.getInstance().adChannel == 2) {
            loadAd("YOUR_AD_ID_CHANNEL_2");
        } else if (WifiApplication.getInstance().adChannel == 1) {
            loadAd("YOUR_AD_ID_CHANNEL_1");
        }
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed and its field cleared, so no dialog window
        // outlives the activity.
        super.onDestroy();
        if (qrDialog != null) {
            qrDialog.dismiss();
            qrDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }

    }

    @Override
    public void onRefresh() {
        loadWifiList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadWifiList() {
        new AsyncTask<Object, List<PasswordItem>, List<PasswordItem>>() {

            @Override
            protected List<PasswordItem> doInBackground(Object... objects) {
                // The list is reversed, so the item that findAll returns last is shown first. For
                // example, returned [A, B, C] is shown as C, B, A.
                List<PasswordItem> list = dao.findAll(PasswordItem.class);
                List<PasswordItem> reversedList = new ArrayList<>();
                int size = list.size();
                for (int i = size - 1; i >= 0; i--) {
                    reversedList.add(list.get(i));
                }
                return reversedList;
            }

            @Override
            protected void onPostExecute(List<PasswordItem> list) {
                // Replaces the whole contents of the shared list on the main thread and then
                // notifies the adapter. The refresh spinner is turned off only after the new data
                // is in place.
                wifiList.clear();
                adapter.notifyDataSetChanged();
                wifiList.addAll(list);
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onPreExecute() {
                // Runs before the query, so the spinner is also shown on the first load from
                // onCreate and not only on a pull gesture.
                swipeRefreshLayout.setRefreshing(true);
            }
        }.execute();
    }

    private void showDeleteDialog(final PasswordItem item) {

        deleteDialog = new Dialog(context, R.style.MyDialog);
        deleteDialog.setContentView(R.layout.delete_dialog);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = deleteDialog.getWindow().getAttributes();
        // Sets the dialog window to the full display width.
        lp.width = display.getWidth();
        deleteDialog.getWindow().setAttributes(lp);

        TextView contentView = deleteDialog.findViewById(R.id.dialog_message);
        contentView.setText("确定要删除该条备份吗？");
        TextView confirmView = deleteDialog.findViewById(R.id.btn_confirm);
        TextView cancelView = deleteDialog.findViewById(R.id.btn_cancel);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes from the database first and then removes the first list element equal to
                // item. The adapter is refreshed from the list in memory, not by reloading.
                deleteDialog.dismiss();
                dao.delete(item);
                wifiList.remove(item);
                adapter.notifyDataSetChanged();
                Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
    }

    private void showOptionDialog(final PasswordItem item) {

        optionDialog = new Dialog(context, R.style.MyDialog);
        optionDialog.setContentView(R.layout.option_dialog2);
        TextView nameView = optionDialog.findViewById(R.id.girl_name);
        LinearLayout panelView = optionDialog.findViewById(R.id.btn_content);
        TextView encryptView = optionDialog.findViewById(R.id.btn_encrypt);
        TextView detailView = optionDialog.findViewById(R.id.btn_detail);
        TextView updateView = optionDialog.findViewById(R.id.btn_update);
        TextView deleteView = optionDialog.findViewById(R.id.btn_delete);
        TextView cancelView = optionDialog.findViewById(R.id.btn_cancel);
        TextView ssidView = optionDialog.findViewById(R.id.btn_ssid);

        // The title shows the entry's ssid. Each action dismisses this dialog after starting the
        // next step.
        nameView.setText(item.ssid);
        // Button to QR layout mapping: the content panel gives 1, the encrypt button gives 2, and
        // both the detail and update buttons give 3.
        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQrDialog(item, 1);
                optionDialog.dismiss();
            }
        });
        encryptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQrDialog(item, 2);
                optionDialog.dismiss();
            }
        });
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQrDialog(item, 3);
                optionDialog.dismiss();
            }
        });
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQrDialog(item, 3);
                optionDialog.dismiss();
            }
        });
        ssidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the entry's password, not its ssid, to the clipboard.
                AppUtils.copyToClipboard(item.password, context);
                Toast.makeText(context, "复制密码成功", Toast.LENGTH_LONG).show();
                optionDialog.dismiss();
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionDialog.dismiss();
                // An older delete dialog is dismissed and dropped before a new one is built for
                // this item.
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
                showDeleteDialog(item);
                deleteDialog.show();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionDialog.dismiss();
            }
        });
    }

    // type 1: encrypted app format, 2: Huawei format, 3: Xiaomi/Meizu format
    private void buildQrDialog(PasswordItem item, int type) {
        qrDialog = new Dialog(this, R.style.MyDialog);
        qrDialog.setContentView(R.layout.qrcode_dialog);

        TextView saveView = qrDialog.findViewById(R.id.btn_save);
        TextView cancelView = qrDialog.findViewById(R.id.btn_cancel);
        TextView qrHintView = qrDialog.findViewById(R.id.hint);
        ImageView imageView = qrDialog.findViewById(R.id.imv_qr);

        String encryptStr = null;
        String hint, qrContent = null;
        // The plain layout puts the fields in the order T, S, P with the raw password, while
        // qrContent puts them in the order T, P, S with the password wrapped in double quotes.
        hint = "WIFI:T:" + item.security + ";S:" + item.ssid + ";P:" + item.password + ";;";
        qrContent = "WIFI:T:" + item.security + ";P:\"" + item.password + "\";S:" + item.ssid + ";";

        // The quoted qrContent is encrypted with a key derived from constants in CipherUtil and
        // then given a fixed prefix. If encryption throws, encryptStr stays null.
        try {
            encryptStr = "pwdcheck-WiFi:" + CipherUtil.encrypt(
                    CipherUtil.deriveKey(CipherUtil.QR_KEY, CipherUtil.QR_SALT), qrContent);
        } catch (Exception e) {
        }

        // Layout 1 uses the encrypted string, layout 2 uses the plain string and layout 3 keeps
        // the quoted string. Any other type gives null content.
        if (type == 1) {
            qrContent = encryptStr;
        } else if (type == 2) {
            qrContent = hint;
        } else if (type != 3) {
            qrContent = null;
        }

        // Builds a 500 by 500 pixel image. A null result selects the failure text and the failure
        // icon below.
        qrBitmap = CodeUtils.createImage(qrContent, 500, 500, null);

        if (qrBitmap != null) {
            imageView.setImageBitmap(qrBitmap);
            if (type == 1) {
                qrHintView.setText("需要用WiFi密码查看进行扫码连接");
            } else if (type == 2) {
                qrHintView.setText("仅供华为手机扫码连接");
            } else if (type == 3) {
                qrHintView.setText("供小米或者魅族手机扫码连接");
            }
        } else {
            qrHintView.setText("生成二维码图片失败");
            imageView.setImageResource(R.drawable.ic_qr_fail);
        }

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed first, and then the image is written out, or a failure
                // toast is shown if there is no bitmap.
                qrDialog.dismiss();

                if (qrBitmap != null) {
                    try {
                        String saveDir = AppUtils.getSaveDir();
                        // The path is built by plain string joining, so the directory must end
                        // with a separator. For example, "/dir/" and 123456 give
                        // "/dir/123456.jpg".
                        File saveFile = new File(saveDir + System.currentTimeMillis() + ".jpg");

                        FileOutputStream saveImgOut = new FileOutputStream(saveFile);
                        try {
                            // Writes a JPEG at quality 100. The finally block closes the stream
                            // even if compress or flush throws.
                            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveImgOut);
                            saveImgOut.flush();
                        } finally {
                            saveImgOut.close();
                        }

                        Uri uri = Uri.fromFile(saveFile);
                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps. Any failure from the file write onward ends in the failure toast.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        Toast.makeText(PwdBackupActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PwdBackupActivity.this, "保存失败", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(PwdBackupActivity.this, "生成二维码图片失败无法保存", Toast.LENGTH_LONG).show();
                }
                // The bitmap is recycled whether or not saving worked. Because of this, a dialog
                // can save only once, and reopening it requires buildQrDialog again.
                if (qrBitmap != null) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
                // Cancelling also frees the bitmap.
                if (qrBitmap != null) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }
            }
        });
    }

    /**
     * Dismisses and drops any QR dialog from an earlier use before a new one is built and shown.
     * The direct call from the row's encrypt listener skips this step.
     */
    private void showQrDialog(PasswordItem item, int type) {
        if (qrDialog != null) {
            qrDialog.dismiss();
            qrDialog = null;
        }
        buildQrDialog(item, type);
        qrDialog.show();
    }

}
