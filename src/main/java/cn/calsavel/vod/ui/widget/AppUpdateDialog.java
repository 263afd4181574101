/*
 * The update prompt MainActivity shows when the version check found a newer version: the version
 * name and what is new, "立即更新" downloads the APK from the bean's address through
 * ApkDownloadManager (the button shows the progress) and hands it to the installer, "以后再说"
 * closes it. Closing drops the download.
 */
package cn.calsavel.vod.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.ToastUtils;
import cn.calsavel.vod.bean.AppUpdateBean;
import cn.calsavel.vod.utils.ApkDownloadManager;

public class AppUpdateDialog extends Dialog {
    private final AppUpdateBean bean;
    private ApkDownloadManager downloadManager;
    private Button updateButton;

    public AppUpdateDialog(Context context, AppUpdateBean bean) {
        super(context);
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 20 dp converted to pixels; at density 3.0 that is 60 px. The info text gets half of it,
        // 30 px, above and below.
        int pad = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(getContext());
        title.setTextSize(18f);
        title.setTextColor(Color.BLACK);
        // A null version name leaves the title with no version after it.
        title.setText("发现新版本 " + (bean.getVersionName() == null ? "" : bean.getVersionName()));
        root.addView(title);

        TextView info = new TextView(getContext());
        info.setPadding(0, pad / 2, 0, pad / 2);
        info.setText(bean.getVersionInfo() == null ? "" : bean.getVersionInfo());
        root.addView(info);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        Button later = new Button(getContext());
        later.setText("以后再说");
        later.setOnClickListener(v -> dismiss());
        updateButton = new Button(getContext());
        updateButton.setText("立即更新");
        updateButton.setOnClickListener(v -> startDownload());
        buttons.addView(later);
        buttons.addView(updateButton);
        root.addView(buttons);
        setContentView(root);
    }

    private void startDownload() {
        if (TextUtils.isEmpty(bean.getDownloadUrl())) {
            ToastUtils.show(getContext(), "下载地址无效");
            return;
        }
        // The manager and its listeners are created on the first tap and reused for later taps
        // until dismiss clears them.
        if (downloadManager == null) {
            downloadManager = ApkDownloadManager.Companion.create(getContext());
            // p is shown as given, for example "下载中 42%".
            downloadManager.setProgressListener(p -> updateButton.setText("下载中 " + p + "%"));
            downloadManager.setDownloadListener(new ApkDownloadManager.DownloadListener() {
                @Override
                public void onDownloadSuccess(String filePath) {
                    updateButton.setText("立即安装");
                    updateButton.setEnabled(true);
                    downloadManager.installApk(filePath);
                }

                @Override
                public void onDownloadFailed(String error) {
                    updateButton.setText("立即更新");
                    updateButton.setEnabled(true);
                    ToastUtils.show(getContext(), error);
                }
            });
        }
        // Once the manager reports a downloaded APK, a tap installs that file rather than
        // downloading it again.
        if (downloadManager.getApkPath() != null) {
            downloadManager.installApk(downloadManager.getApkPath());
            return;
        }
        // Disabled until success or failure re-enables it, so repeated taps cannot start parallel
        // downloads.
        updateButton.setEnabled(false);
        downloadManager.startDownload(bean.getDownloadUrl(), "update.apk");
    }

    @Override
    public void dismiss() {
        // Clearing the field means a later startDownload builds a fresh manager with fresh
        // listeners.
        if (downloadManager != null) downloadManager.release();
        downloadManager = null;
        super.dismiss();
    }
}
