/*
 * Shows three downloadable content packages (type codes 1, 3 and 4), the auto-download preference
 * and the current download root, and lets the user start, continue, pause, upgrade, delete and
 * move packages. Each row's widgets are set by updateRowState from an int state. The first state
 * comes from computeRowState, which queries PackageDownloader; later states come from
 * DownloadReceiver, which is registered in onCreate and unregistered in onDestroy. Download and
 * unzip percentages are held in three per-row int fields that the row refreshers read at call
 * time. Moving the root copies the kkpoem_wyw folder on a background MoveTask, saves the new root
 * and broadcasts a restart request.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppUtils;
import com.kk.poem.common.DebugGuard;
import com.kk.poem.common.FontApplier;
import com.kk.poem.common.NetworkUtils;
import com.kk.poem.common.StorageVolumes;
import com.kk.poem.download.PackageDownloader;
import com.kk.poem.provider.DownloadTable;
import com.kk.poem.provider.PrefsHelper;
import com.kk.poem.report.Analytics;
import com.kk.poem.report.StatKeys;
import com.kk.poem.view.CommonDialog;
import com.kk.poem.view.ProgressDialog;
import com.kk.poem.view.StorageChooserDialog;
import com.kk.poem.view.StorageChooserDialog.StorageChooserListener;
import com.kk.poem.wyw.R;

import java.io.File;
import java.util.List;

/**
 * Manages package downloads/storage path changing etc.
 */
public class DownloadActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, StorageChooserListener {

    private ImageButton closeButton;
    private TextView titleText;
    private ToggleButton autoDownloadSwitch;
    private TextView autoDownloadLabel;
    private TextView autoDownloadDetail;
    private RelativeLayout downloadPathLayout;
    private TextView downloadPathText;
    private TextView sdcardUsageText;
    private TextView packageManageText;
    private TextView packageManageDetail;

    /**
     * Widgets for the zhujie row, which is package type 1; the yiwen block below is type 3 and the
     * shangxi block type 4, and each field has the same role in its row.
     */
    private View zhujieLayout;
    private TextView zhujieText;
    private TextView zhujieDetail;
    private TextView zhujieDetailSize;
    private TextView zhujieStatusText;
    private ImageView zhujieDownloadIcon;
    private ProgressBar zhujieDownloadProgress;
    private TextView zhujieStepText;
    private ProgressBar zhujieDeleteProgress;
    private ImageView zhujieContinueIcon;
    private ImageView zhujieUpgradeIcon;

    private View yiwenLayout;
    private TextView yiwenText;
    private TextView yiwenDetail;
    private TextView yiwenDetailSize;
    private TextView yiwenStatusText;
    private ImageView yiwenDownloadIcon;
    private ProgressBar yiwenDownloadProgress;
    private TextView yiwenStepText;
    private ProgressBar yiwenDeleteProgress;
    private ImageView yiwenContinueIcon;
    private ImageView yiwenUpgradeIcon;

    private View shangxiLayout;
    private TextView shangxiText;
    private TextView shangxiDetail;
    private TextView shangxiDetailSize;
    private TextView shangxiStatusText;
    private ImageView shangxiDownloadIcon;
    private ProgressBar shangxiDownloadProgress;
    private TextView shangxiStepText;
    private ProgressBar shangxiDeleteProgress;
    private ImageView shangxiContinueIcon;
    private ImageView shangxiUpgradeIcon;

    /**
     * Created and registered in onCreate; onDestroy passes the same instance to
     * unregisterReceiver.
     */
    private DownloadReceiver downloadReceiver;

    /**
     * Row states read by updateRowState. STATE_UNKNOWN leaves a row unchanged, and a value with no
     * case there, such as STATE_NONE, goes to DebugGuard.failWithCode.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_UNKNOWN = 4;

    private static final int STATE_UNZIPPING = 6;
    private static final int STATE_OK = 7;
    private static final int STATE_DELETING = 9;
    private static final int STATE_UPGRADE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run first, because bindListeners and initViewStates dereference the
        // fields it fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        bindViews();
        bindListeners();
        registerDownloadReceiver();
        initViewStates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session and page-view tracking, paired with Analytics.onActivityPause in onPause.
        Analytics.onActivityResume(this);
        Analytics.trackEvent(this, StatKeys.DOWNLOAD_PAGE_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no download broadcast reaches a receiver whose
        // activity is being torn down.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * Dispatches by view identity and maps each row's widgets to its package type (1, 3 or 4).
     * Only the widgets visible for a row's current state can be tapped, so one tap leads to one
     * action: download in STATE_NORMAL, continue in STATE_PAUSED, pause in STATE_DOWNLOADING, and
     * upgrade in STATE_UPGRADE.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(closeButton)) {
            finish();
        } else if (v.equals(downloadPathLayout)) {
            // Choosing a storage volume is refused below Ice Cream Sandwich; the user gets a toast
            // and no dialog opens.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Toast.makeText(this, R.string.sdcard_system_too_old, Toast.LENGTH_SHORT).show();
            } else {
                List<StorageVolumes.StorageVolume> volumes = StorageVolumes.getVolumes(this);
                // With zero or one volume there is no other target, so the chooser is not opened.
                if (volumes.size() <= 1) {
                    Toast.makeText(this, R.string.sdcard_only_one_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    StorageChooserDialog chooser = new StorageChooserDialog(this, volumes);
                    // Once the user picks a volume, the chooser calls back into movePackage on
                    // this activity.
                    chooser.setListener(this);
                    chooser.show();
                }
            }
        } else if (v.equals(zhujieDownloadIcon)) {
            // Uses the static downloadPackage, which also works for callers outside this screen.
            downloadPackage(1, this);
        } else if (v.equals(yiwenDownloadIcon)) {
            downloadPackage(3, this);
        } else if (v.equals(shangxiDownloadIcon)) {
            downloadPackage(4, this);
        } else if (v.equals(zhujieContinueIcon)) {
            // Continue also refreshes the row to STATE_DOWNLOADING at once, rather than waiting
            // for the start broadcast.
            confirmContinueDownload(1);
        } else if (v.equals(yiwenContinueIcon)) {
            confirmContinueDownload(3);
        } else if (v.equals(shangxiContinueIcon)) {
            confirmContinueDownload(4);
        } else if (v.equals(zhujieDownloadProgress) || v.equals(zhujieStepText)) {
            // Tapping the bar or the percentage text pauses the download; both are clickable only
            // in STATE_DOWNLOADING, and the pause broadcast then moves the row to STATE_PAUSED.
            PackageDownloader.pauseDownload(this, 1);
        } else if (v.equals(yiwenDownloadProgress) || v.equals(yiwenStepText)) {
            PackageDownloader.pauseDownload(this, 3);
        } else if (v.equals(shangxiDownloadProgress) || v.equals(shangxiStepText)) {
            PackageDownloader.pauseDownload(this, 4);
        } else if (v.equals(zhujieUpgradeIcon)) {
            // Upgrade follows the same path as a first download and differs only in its
            // mobile-data prompt text.
            confirmDownload(1);
        } else if (v.equals(yiwenUpgradeIcon)) {
            confirmDownload(3);
        } else if (v.equals(shangxiUpgradeIcon)) {
            confirmDownload(4);
        }
    }

    /**
     * Saves the auto-download choice. Re-setting the switch to the value it already has does not
     * fire this callback again, because CompoundButton ignores unchanged states.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.equals(autoDownloadSwitch)) {
            autoDownloadSwitch.setChecked(isChecked);
            PrefsHelper.setAutoDownload(this, isChecked);
        }
        // Tracked for every call, whichever button is passed in; only autoDownloadSwitch is
        // registered here.
        Analytics.trackEvent(this, StatKeys.DOWNLOAD_PAGE_WIFI_AUTO);
    }

    /**
     * Each cast must match the widget type declared in R.layout.download, or a ClassCastException
     * is thrown when the activity is created.
     */
    private void bindViews() {
        closeButton = (ImageButton) findViewById(R.id.setting_close_button_id);
        titleText = (TextView) findViewById(R.id.text_title);
        autoDownloadSwitch = (ToggleButton) findViewById(R.id.toggle_download_auto);
        autoDownloadLabel = (TextView) findViewById(R.id.text_auto_download);
        autoDownloadDetail = (TextView) findViewById(R.id.text_auto_download_detail);
        downloadPathLayout = (RelativeLayout) findViewById(R.id.relative_download_path);
        downloadPathText = (TextView) findViewById(R.id.text_download_path);
        sdcardUsageText = (TextView) findViewById(R.id.text_sdcard_usage);
        packageManageText = (TextView) findViewById(R.id.text_package_manage);
        packageManageDetail = (TextView) findViewById(R.id.text_package_manage_detail);

        zhujieLayout = findViewById(R.id.package_zhujie);
        zhujieText = (TextView) findViewById(R.id.text_zhujie);
        zhujieDetail = (TextView) findViewById(R.id.text_zhujie_detail);
        zhujieDetailSize = (TextView) findViewById(R.id.text_zhujie_detail_size);
        zhujieStatusText = (TextView) findViewById(R.id.text_download_status_zhujie);
        zhujieDownloadIcon = (ImageView) findViewById(R.id.image_download_zhujie);
        zhujieDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_zhujie);
        zhujieStepText = (TextView) findViewById(R.id.text_download_step_zhujie);
        zhujieDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_zhujie);
        zhujieContinueIcon = (ImageView) findViewById(R.id.image_continue_zhujie);
        zhujieUpgradeIcon = (ImageView) findViewById(R.id.image_upgrade_zhujie);

        yiwenLayout = findViewById(R.id.package_yiwen);
        yiwenText = (TextView) findViewById(R.id.text_yiwen);
        yiwenDetail = (TextView) findViewById(R.id.text_yiwen_detail);
        yiwenDetailSize = (TextView) findViewById(R.id.text_yiwen_detail_size);
        yiwenStatusText = (TextView) findViewById(R.id.text_download_status_yiwen);
        yiwenDownloadIcon = (ImageView) findViewById(R.id.image_download_yiwen);
        yiwenDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_yiwen);
        yiwenStepText = (TextView) findViewById(R.id.text_download_step_yiwen);
        yiwenDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_yiwen);
        yiwenContinueIcon = (ImageView) findViewById(R.id.image_continue_yiwen);
        yiwenUpgradeIcon = (ImageView) findViewById(R.id.image_upgrade_yiwen);

        shangxiLayout = findViewById(R.id.package_shangxi);
        shangxiText = (TextView) findViewById(R.id.text_shangxi);
        shangxiDetail = (TextView) findViewById(R.id.text_shangxi_detail);
        shangxiDetailSize = (TextView) findViewById(R.id.text_shangxi_detail_size);
        shangxiStatusText = (TextView) findViewById(R.id.text_download_status_shangxi);
        shangxiDownloadIcon = (ImageView) findViewById(R.id.image_download_shangxi);
        shangxiDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_shangxi);
        shangxiStepText = (TextView) findViewById(R.id.text_download_step_shangxi);
        shangxiDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_shangxi);
        shangxiContinueIcon = (ImageView) findViewById(R.id.image_continue_shangxi);
        shangxiUpgradeIcon = (ImageView) findViewById(R.id.image_upgrade_shangxi);
        // Applies the custom font to the text views only; image buttons, icons and progress bars
        // are not passed in.
        FontApplier.applyFont(this, titleText, autoDownloadLabel, autoDownloadDetail, downloadPathText,
                sdcardUsageText, packageManageText, packageManageDetail, zhujieText, zhujieDetail,
                zhujieDetailSize, zhujieStatusText, zhujieStepText, yiwenText, yiwenDetail, yiwenDetailSize,
                yiwenStatusText, yiwenStepText, shangxiText, shangxiDetail, shangxiStatusText,
                shangxiDetailSize, shangxiStepText);
    }

    /**
     * Setting a click or long-click listener makes a view clickable. updateRowState later turns
     * clickability and long-clickability back off for states where the widget should not respond.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(this);
        autoDownloadSwitch.setOnCheckedChangeListener(this);
        downloadPathLayout.setOnClickListener(this);

        // Each row gets its own listener instance, and LongClickListener tells the rows apart by
        // view identity.
        zhujieLayout.setOnLongClickListener(new LongClickListener());
        zhujieDownloadIcon.setOnClickListener(this);
        zhujieContinueIcon.setOnClickListener(this);
        zhujieUpgradeIcon.setOnClickListener(this);
        zhujieDownloadProgress.setOnClickListener(this);
        zhujieStepText.setOnClickListener(this);

        yiwenLayout.setOnLongClickListener(new LongClickListener());
        yiwenDownloadIcon.setOnClickListener(this);
        yiwenContinueIcon.setOnClickListener(this);
        yiwenUpgradeIcon.setOnClickListener(this);
        yiwenDownloadProgress.setOnClickListener(this);
        yiwenStepText.setOnClickListener(this);

        shangxiLayout.setOnLongClickListener(new LongClickListener());
        shangxiDownloadIcon.setOnClickListener(this);
        shangxiContinueIcon.setOnClickListener(this);
        shangxiUpgradeIcon.setOnClickListener(this);
        shangxiDownloadProgress.setOnClickListener(this);
        shangxiStepText.setOnClickListener(this);
    }

    private void registerDownloadReceiver() {
        // Every action added here needs a matching branch in DownloadReceiver.onReceive; an action
        // without a branch is received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.wyw.action.broadcast_download_start");
        filter.addAction("com.kk.poem.wyw.action.broadcast_download_step");
        filter.addAction("com.kk.poem.wyw.action.broadcast_download_finished");
        filter.addAction("com.kk.poem.wyw.action.broadcast_unzip_start");
        filter.addAction("com.kk.poem.wyw.action.broadcast_unzip_step");
        filter.addAction("com.kk.poem.wyw.action.broadcast_unzip_finished");
        filter.addAction("com.kk.poem.wyw.action.broadcast_delete_start");
        filter.addAction("com.kk.poem.wyw.action.broadcast_delete_finished");
        filter.addAction("com.kk.poem.wyw.action.broadcast_download_pause");

        downloadReceiver = new DownloadReceiver();
        registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        // Skips the call when the field was never set, since unregisterReceiver throws for a
        // receiver that is not registered.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    private void initViewStates() {
        // Listeners are already attached, so a stored value of true fires onCheckedChanged here.
        // That callback writes the same preference back and logs the switch event.
        autoDownloadSwitch.setChecked(PrefsHelper.isAutoDownload(this));
        refreshPathText();
        // The progress fields still hold -1 at this point, so a row that computeRowState reports
        // as downloading shows an empty percentage until the first step broadcast arrives.
        refreshZhujieRow(computeRowState(1));
        refreshYiwenRow(computeRowState(3));
        refreshShangxiRow(computeRowState(4));
    }

    /**
     * StorageChooserDialog callback with the old and new storage roots; the packages folder under
     * each root is named kkpoem_wyw.
     */
    @Override
    public void movePackage(final String oldPath, final String newPath) {
        // Choosing the current root does nothing.
        if (oldPath.equals(newPath)) {
            return;
        }

        // Moving is refused while any package type from 1 to 7 is downloading or deleting, so the
        // folder is not copied while files in it are being written or removed.
        if (isAnyDownloading() || isAnyDeleting()) {
            Toast.makeText(this, R.string.move_in_downloading_deleting_prompt, Toast.LENGTH_SHORT).show();
            return;
        }

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(R.string.move_package_prompt);
        dialog.setNegativeText(R.string.no);
        dialog.setPositiveText(R.string.yes);
        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming starts the copy in the background; the copy runs only after the user
                // answers yes.
                MoveTask moveTask = new MoveTask(DownloadActivity.this, oldPath, newPath);
                // Above Gingerbread MR1, plain execute runs tasks one at a time on a serial
                // executor, so the thread pool is requested explicitly; on older versions execute
                // already uses a pool.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    moveTask.execute();
                }
            }

        });
        dialog.show();
    }

    /**
     * Raw AsyncTask whose doInBackground returns one of the three RESULT_ codes, boxed as an
     * Integer and unboxed in onPostExecute.
     */
    private class MoveTask extends AsyncTask {

        private static final int RESULT_NO_SPACE = 1;
        private static final int RESULT_FAILED = 2;
        private static final int RESULT_SUCCESS = 3;

        private Context context;
        private ProgressDialog progressDialog;
        private String sourceRoot;
        private String targetRoot;

        public MoveTask(Context context, String sourceRoot, String targetRoot) {
            this.context = context;
            this.sourceRoot = sourceRoot;
            this.targetRoot = targetRoot;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot leave the dialog while files are being copied and
            // deleted.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.package_move_prompt);
            progressDialog.setMessage(R.string.package_moving);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Source and target folders are built the same way, as root plus "/kkpoem_wyw/",
            // matching the path shown by refreshPathText.
            String oldPath = sourceRoot + "/kkpoem_wyw/";
            long packagesSize = AppUtils.getDirSize(new File(oldPath));
            // Free space on the target must exceed the folder size plus a 64 MiB margin (1024 * 64
            // * 1024 = 67,108,864 bytes). For example, a 200 MiB folder needs more than 264 MiB
            // free.
            if (AppUtils.getAvailableSize(targetRoot) > packagesSize + (1024l * 64l * 1024l)) {
                String newPath = targetRoot + "/kkpoem_wyw/";
                // Any existing folder at the target is removed first, so the copy starts from an
                // empty directory.
                AppUtils.deleteDir(new File(newPath));
                // The source is deleted only after copyDir reports success; on failure the source
                // folder is left in place.
                if (AppUtils.copyDir(oldPath, newPath)) {
                    AppUtils.deleteDir(new File(oldPath));
                    return RESULT_SUCCESS;
                } else {
                    return RESULT_FAILED;
                }

            } else {
                return RESULT_NO_SPACE;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Dismissed before the switch, so the dialog closes whatever the outcome.
            progressDialog.dismiss();

            switch ((Integer) result) {
                case RESULT_SUCCESS:
                    Toast.makeText(context, R.string.move_package_successful, Toast.LENGTH_SHORT).show();
                    // Stores the root both in preferences and in the in-memory
                    // AppConfig.downloadRoot; refreshPathText then reads it back from preferences.
                    PrefsHelper.setDownloadRoot(context, targetRoot);
                    AppConfig.downloadRoot = targetRoot;
                    refreshPathText();

                    // 下载目录文件全部移动成功后，重启程序
                    Intent intent = new Intent("com.kk.poem.wyw.action.broadcast_self_restart");
                    // Sent only on success; the failure and no-space results leave the stored root
                    // unchanged.
                    context.sendBroadcast(intent);
                    break;

                case RESULT_FAILED:
                    Toast.makeText(context, R.string.move_package_failed, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_NO_SPACE:
                    Toast.makeText(context, R.string.move_target_storage_not_enough, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // doInBackground returns only the three codes above, so this branch is not
                    // reached from this task.
                    DebugGuard.assertNotDebuggable();
                    break;
            }
        }
    }

    /**
     * 判断是否正处于下载过程
     */
    public boolean isAnyDownloading() {
        // Checks type codes 1 through 7, a wider set than the three rows on this screen, and
        // returns at the first one that is downloading.
        int[] types = new int[] { 1, 2, 3, 4, 5, 6, 7 };
        boolean isDownloading = false;
        for (int type : types) {
            if (PackageDownloader.isDownloading(type)) {
                isDownloading = true;
                break;
            }
        }

        return isDownloading;
    }

    /**
     * 判断是否正处于删除过程
     */
    public boolean isAnyDeleting() {
        // Same scan as isAnyDownloading, using PackageDownloader.isDeleting.
        int[] types = new int[] { 1, 2, 3, 4, 5, 6, 7 };
        boolean isDeleting = false;
        for (int type : types) {
            if (PackageDownloader.isDeleting(type)) {
                isDeleting = true;
                break;
            }
        }

        return isDeleting;
    }

    /**
     * On mobile data the user must confirm first; on another available connection the download
     * starts at once; with no network only a toast appears. The row is not refreshed here, so it
     * changes when the download-start broadcast arrives.
     */
    public static void downloadPackage(final int type, final Activity activity) {
        if (NetworkUtils.isMobileNetwork(activity)) {
            final CommonDialog dialog = new CommonDialog(activity);
            // If the type has no prompt, getMobileDownloadPrompt returns 0 after
            // DebugGuard.failWithCode, provided that call returns.
            dialog.setMessage(getMobileDownloadPrompt(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 若该包不在下载中，才执行下列操作
                    if (!PackageDownloader.isDownloading(type)) {
                        // canDownload decides whether a download may begin; when it returns false,
                        // nothing is started here.
                        if (AppUtils.canDownload(activity, type)) {
                            PackageDownloader.startDownload(activity, type, false);
                        }
                    }
                    // Dismissed whether or not a download was started.
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(activity)) {
            boolean isSuccess = true;
            // 若该包不在下载中，才执行下列操作
            if (!PackageDownloader.isDownloading(type)) {
                isSuccess = AppUtils.canDownload(activity, type);
                if (isSuccess) {
                    PackageDownloader.startDownload(activity, type, false);
                }
            }
        } else {
            Toast.makeText(activity, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as downloadPackage but with the upgrade wording on mobile data. The row moves out
     * of STATE_UPGRADE only when the start broadcast arrives.
     */
    public void confirmDownload(final int type) {
        if (NetworkUtils.isMobileNetwork(this)) {
            final CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage(getMobileUpgradePrompt(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 若该包不在下载中，才执行下列操作
                    if (!PackageDownloader.isDownloading(type)) {
                        boolean isSuccess = AppUtils.canDownload(DownloadActivity.this, type);
                        if (isSuccess) {
                            PackageDownloader.startDownload(DownloadActivity.this, type, false);
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            boolean isSuccess = true;
            // 若该包不在下载中，才执行下列操作
            if (!PackageDownloader.isDownloading(type)) {
                isSuccess = AppUtils.canDownload(this, type);
                if (isSuccess) {
                    PackageDownloader.startDownload(this, type, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes a paused package and sets the row to STATE_DOWNLOADING right away. The percentage
     * shown is whatever the progress field still holds: a package paused at 40 shows "40%", while
     * one whose download failed shows nothing, because that path reset the field to -1.
     */
    public void confirmContinueDownload(final int type) {
        if (NetworkUtils.isMobileNetwork(this)) {
            final CommonDialog dialog = new CommonDialog(this);
            dialog.setMessage(getMobileContinuePrompt(type));
            dialog.setNegativeText(R.string.no);
            dialog.setPositiveText(R.string.yes);
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 若该包不在下载中，才执行下列操作
                    if (!PackageDownloader.isDownloading(type)) {
                        if (AppUtils.canDownload(DownloadActivity.this, type)) {
                            PackageDownloader.startDownload(DownloadActivity.this, type, false);
                            // Set here as well as by the start broadcast, so the row stops
                            // offering Continue right after the tap.
                            refreshRow(type, STATE_DOWNLOADING);
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            // 若该包不在下载中，才执行下列操作
            if (!PackageDownloader.isDownloading(type)) {
                if (AppUtils.canDownload(this, type)) {
                    PackageDownloader.startDownload(this, type, false);
                    refreshRow(type, STATE_DOWNLOADING);
                }
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 在移动网络下，是否继续执行对服务器数据的访问
     */
    public static int getMobileDownloadPrompt(int packageType) {
        // Maps a package type to the string resource for the mobile-data prompt; only 1, 3 and 4
        // have entries.
        int id = 0;
        switch (packageType) {
            case 1:
                id = R.string.mobiledata_download_zhujie_package;
                break;
            case 3:
                id = R.string.mobiledata_download_yiwen_package;
                break;
            case 4:
                id = R.string.mobiledata_download_shangxi_package;
                break;
            default:
                DebugGuard.failWithCode(packageType);
                break;
        }
        return id;
    }

    /**
     * 在移动网络下，是否继续下载最新资源包
     */
    public static int getMobileUpgradePrompt(int packageType) {
        // Same mapping as getMobileDownloadPrompt, using the upgrade strings.
        int id = 0;
        switch (packageType) {
            case 1:
                id = R.string.mobiledata_upgrade_zhujie_package;
                break;
            case 3:
                id = R.string.mobiledata_upgrade_yiwen_package;
                break;
            case 4:
                id = R.string.mobiledata_upgrade_shangxi_package;
                break;
            default:
                DebugGuard.failWithCode(packageType);
                break;
        }
        return id;
    }

    /**
     * 在移动网络下，是否继续下载资源包.点击继续时，提示信息 由于可能是从暂停转换到下载，和点击升级是不一样的。
     */
    private int getMobileContinuePrompt(int packageType) {
        // Same mapping again, using the continue strings.
        int id = 0;
        switch (packageType) {
            case 1:
                id = R.string.mobiledata_download_zhujie_package_continue;
                break;
            case 3:
                id = R.string.mobiledata_download_yiwen_package_continue;
                break;
            case 4:
                id = R.string.mobiledata_download_shangxi_package_continue;
                break;
            default:
                DebugGuard.failWithCode(packageType);
                break;
        }
        return id;
    }

    private void refreshPathText() {
        // Reads the root from preferences rather than AppConfig; MoveTask writes both before
        // calling this method.
        String path = PrefsHelper.getDownloadRoot(this);
        String currentPathText = getResources().getString(R.string.sdcard_current_path);
        // This view is looked up on each call instead of being cached in bindViews.
        TextView pathText = (TextView) findViewById(R.id.text_sdcard_usage_path);
        pathText.setText(path + "/kkpoem_wyw/");
        sdcardUsageText.setText(currentPathText);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly. Each branch stores progress before calling refreshRow, because the row refreshers
     * read the progress field at the moment they are called.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            /*
             * 下载开始
             */
            if (action.equals("com.kk.poem.wyw.action.broadcast_download_start")) {
                // A missing type extra defaults to 0, which matches no row and reaches
                // DebugGuard.failWithCode in setDownloadProgress and refreshRow.
                int downloadPackageType = intent.getIntExtra("param_download_type", 0);
                setDownloadProgress(downloadPackageType, 0);
                refreshRow(downloadPackageType, STATE_DOWNLOADING);
            }

            /*
             * 下载过程中不断被触发
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_download_step")) {
                int downloadPackageType = intent.getIntExtra("param_download_type", 0);
                int percent = intent.getIntExtra("param_download_step", 0);
                setDownloadProgress(downloadPackageType, percent);
                refreshRow(downloadPackageType, STATE_DOWNLOADING);
            }

            /*
             * 资源包下载完成
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_download_finished")) {
                int downloadPackageType = intent.getIntExtra("param_download_type", 0);
                boolean ok = intent.getBooleanExtra("param_download_result", false);
                // A successful download keeps the row in STATE_DOWNLOADING with the final mapped
                // value until the unzip broadcasts take over; a failure pauses the row and clears
                // its percentage to -1.
                int rowState = STATE_DOWNLOADING;

                if (ok) {
                    // 设置下载完成
                    setDownloadProgress(downloadPackageType, 100);
                } else {
                    rowState = STATE_PAUSED;
                    resetDownloadProgress(downloadPackageType);
                }

                refreshRow(downloadPackageType, rowState);
            }

            /*
             * 解压缩开始
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_unzip_start")) {
                // Unzip broadcasts carry their type and step under their own extra names, not the
                // download ones.
                int downloadPackageType = intent.getIntExtra("param_unzip_type", 0);
                setUnzipProgress(downloadPackageType, 0);
                // STATE_UNZIPPING shows the same bar as downloading but leaves it unclickable, so
                // a tap cannot pause the unzip.
                refreshRow(downloadPackageType, STATE_UNZIPPING);
            }

            /*
             * 解压缩过程不断被触发
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_unzip_step")) {
                int downloadPackageType = intent.getIntExtra("param_unzip_type", 0);
                int percent = intent.getIntExtra("param_unzip_step", 0);
                setUnzipProgress(downloadPackageType, percent);
                refreshRow(downloadPackageType, STATE_UNZIPPING);
            }

            /*
             * 解压缩完成
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_unzip_finished")) {
                int downloadPackageType = intent.getIntExtra("param_unzip_type", 0);
                boolean ok = intent.getBooleanExtra("param_unzip_result", false);
                // A failed unzip puts the row in STATE_PAUSED with no percentage; a successful one
                // shows STATE_OK, which enables long-press delete.
                int rowState = STATE_PAUSED;
                if (ok) {
                    rowState = STATE_OK;
                    setUnzipProgress(downloadPackageType, 100);
                } else {
                    resetUnzipProgress(downloadPackageType);
                }

                refreshRow(downloadPackageType, rowState);
            }

            /*
             * 删除资源包开始
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_delete_start")) {
                int downloadPackageType = intent.getIntExtra("param_delete_type", 0);
                // STATE_DELETING hides every action icon and disables long click, so a second
                // delete cannot be started from this row.
                refreshRow(downloadPackageType, STATE_DELETING);
            }

            /*
             * 删除资源包完成
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_delete_finished")) {
                int downloadPackageType = intent.getIntExtra("param_delete_type", 0);
                boolean ok = intent.getBooleanExtra("param_delete_result", false);
                if (ok) {
                    // After a successful delete the row offers a fresh download.
                    refreshRow(downloadPackageType, STATE_NORMAL);
                } else {
                    // A failed delete leaves the package on disk: the row shows what is there.
                    refreshRow(downloadPackageType, computeRowState(downloadPackageType));
                }
            }

            /*
             * 正在下载中的资源包被暂停
             */
            else if (action.equals("com.kk.poem.wyw.action.broadcast_download_pause")) {
                int packageType = intent.getIntExtra("param_download_type", 0);
                // The progress field is left unchanged, so resuming shows the last known
                // percentage.
                refreshRow(packageType, STATE_PAUSED);
            }
        }
    }

    /**
     * Per-row percentage shared by the download and unzip phases; -1 means no known value and
     * shows as empty text. A field is changed only through the set and reset methods below.
     */
    private int zhujieProgress = -1;
    private int yiwenProgress = -1;
    private int shangxiProgress = -1;

    /**
     * Stores the mapped download percentage for a row; any type other than 1, 3 or 4 goes to
     * DebugGuard.failWithCode and stores nothing.
     */
    private void setDownloadProgress(int type, int percent) {
        switch (type) {
            case 1:
                zhujieProgress = AppUtils.toDownloadPercent(type, percent);
                break;
            case 3:
                yiwenProgress = AppUtils.toDownloadPercent(type, percent);
                break;
            case 4:
                shangxiProgress = AppUtils.toDownloadPercent(type, percent);
                break;
            default:
                DebugGuard.failWithCode(type);
                break;
        }
    }

    /**
     * Routes a state to the matching row; the row refresher reads that row's progress field.
     */
    private void refreshRow(int packageType, int rowState) {
        switch (packageType) {
            case 1:
                refreshZhujieRow(rowState);
                break;
            case 3:
                refreshYiwenRow(rowState);
                break;
            case 4:
                refreshShangxiRow(rowState);
                break;
            default:
                DebugGuard.failWithCode(packageType);
                break;
        }
    }

    /**
     * Returns the row to "no percentage", so its step text becomes empty on the next refresh.
     */
    private void resetDownloadProgress(int type) {
        switch (type) {
            case 1:
                zhujieProgress = -1;
                break;
            case 3:
                yiwenProgress = -1;
                break;
            case 4:
                shangxiProgress = -1;
                break;
            default:
                DebugGuard.failWithCode(type);
                break;
        }
    }

    /**
     * Stores the mapped unzip percentage in the same field the download phase uses, so one bar and
     * one text cover both phases.
     */
    private void setUnzipProgress(int type, int percent) {
        switch (type) {
            case 1:
                zhujieProgress = AppUtils.toUnzipPercent(type, percent);
                break;
            case 3:
                yiwenProgress = AppUtils.toUnzipPercent(type, percent);
                break;
            case 4:
                shangxiProgress = AppUtils.toUnzipPercent(type, percent);
                break;
            default:
                DebugGuard.failWithCode(type);
                break;
        }
    }

    /**
     * Same reset as resetDownloadProgress; it is kept separate for the unzip-failure path.
     */
    private void resetUnzipProgress(int type) {
        switch (type) {
            case 1:
                zhujieProgress = -1;
                break;
            case 3:
                yiwenProgress = -1;
                break;
            case 4:
                shangxiProgress = -1;
                break;
            default:
                DebugGuard.failWithCode(type);
                break;
        }
    }

    /**
     * Sets every widget of one row for the given state. Every case except STATE_UNKNOWN sets
     * status text, icon visibility and clickability, so the row's previous state does not matter.
     * Only STATE_OK and STATE_UPGRADE make the layout long-clickable, and computeRowState returns
     * those only when the package exists on disk.
     */
    private void updateRowState(int rowState, View layout, TextView statusText,
            ImageView downloadIcon, ImageView upgradeIcon, ImageView continueIcon,
            ProgressBar downloadProgress, ProgressBar deleteProgress, TextView stepText, int downloadStep) {
        switch (rowState) {
            case STATE_NORMAL:
                layout.setLongClickable(false);
                statusText.setText(R.string.setting_download_no_text);
                downloadIcon.setVisibility(View.VISIBLE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            case STATE_DOWNLOADING:
                layout.setLongClickable(false);
                statusText.setText(R.string.setting_download_downloading_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setClickable(true);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.VISIBLE);
                stepText.setClickable(true);
                // A step of 37 shows "37%"; any negative step, such as the initial -1, shows empty
                // text.
                stepText.setText(downloadStep >= 0 ? (downloadStep + "%") : "");
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            case STATE_PAUSED:
                layout.setLongClickable(false);
                // Unlike the other cases, this one does not clear the step text; the text stays
                // hidden and keeps its last value.
                statusText.setText(R.string.setting_download_pause_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            // Leaves the row exactly as it was.
            case STATE_UNKNOWN:
                break;

            case STATE_UNZIPPING:
                layout.setLongClickable(false);
                statusText.setText(R.string.setting_download_downloading_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.VISIBLE);
                // Visible but not clickable, so a tap during unzip does not reach the pause branch
                // of onClick.
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.VISIBLE);
                stepText.setClickable(false);
                stepText.setText(downloadStep >= 0 ? (downloadStep + "%") : "");
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            case STATE_OK:
                // Long click is enabled so LongClickListener can offer deletion of the installed
                // package.
                layout.setLongClickable(true);
                statusText.setText(R.string.setting_download_ok_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            case STATE_DELETING:
                layout.setLongClickable(false);
                statusText.setText(R.string.setting_download_deleteing_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.VISIBLE);
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                upgradeIcon.setVisibility(View.GONE);
                upgradeIcon.setClickable(false);
                break;

            case STATE_UPGRADE:
                // An outdated package can still be deleted by long click, and it also shows the
                // upgrade icon.
                layout.setLongClickable(true);
                statusText.setText(R.string.setting_download_upgrade_text);
                downloadIcon.setVisibility(View.GONE);
                continueIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                deleteProgress.setVisibility(View.GONE);
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                upgradeIcon.setVisibility(View.VISIBLE);
                upgradeIcon.setClickable(true);
                break;

            default:
                // Any state without a case, including STATE_NONE, ends up here.
                DebugGuard.failWithCode(rowState);
                break;
        }
    }

    /**
     * Passes zhujieProgress as it stands at call time, so callers must update the field before
     * refreshing.
     */
    private void refreshZhujieRow(int state) {
        updateRowState(state, zhujieLayout, zhujieStatusText, zhujieDownloadIcon, zhujieUpgradeIcon,
                zhujieContinueIcon, zhujieDownloadProgress, zhujieDeleteProgress, zhujieStepText, zhujieProgress);
    }

    private void refreshYiwenRow(int state) {
        updateRowState(state, yiwenLayout, yiwenStatusText, yiwenDownloadIcon, yiwenUpgradeIcon,
                yiwenContinueIcon, yiwenDownloadProgress, yiwenDeleteProgress, yiwenStepText, yiwenProgress);
    }

    private void refreshShangxiRow(int state) {
        updateRowState(state, shangxiLayout, shangxiStatusText, shangxiDownloadIcon, shangxiUpgradeIcon,
                shangxiContinueIcon, shangxiDownloadProgress, shangxiDeleteProgress, shangxiStepText,
                shangxiProgress);
    }

    /**
     * Priority order: downloading, then deleting, then installed (STATE_OK, or STATE_UPGRADE when
     * an upgrade is available or the package is outdated), then a partial download (STATE_PAUSED),
     * otherwise STATE_NORMAL.
     */
    private int computeRowState(int type) {
        // This starting value survives only when the package exists and an upgrade is available or
        // the package is outdated.
        int resultState = STATE_UPGRADE;

        if (PackageDownloader.isDownloading(type)) {
            // 正在下载
            resultState = STATE_DOWNLOADING;

        } else if (PackageDownloader.isDeleting(type)) {
            // 正在删除
            resultState = STATE_DELETING;

        } else {
            // Existence is checked only once neither a download nor a delete is in progress for
            // this type.
            boolean packageExists = PackageDownloader.isPackageExist(type);

            if (packageExists) {
                // 有可升级的资源包时保持升级状态，否则显示已下载至手机
                if (!PackageDownloader.isUpgradeAvailable(this, type)
                        && !PackageDownloader.isPackageOutdated(this, type)) {
                    // Both checks must be false for the package to count as current.
                    resultState = STATE_OK;
                }
            } else if (PackageDownloader.hasPartialDownload(this, type)) {
                // Partial data without a finished package is shown as paused, so the user is
                // offered Continue.
                resultState = STATE_PAUSED;

            } else {
                // Nothing on disk and nothing in progress: the row offers a fresh download.
                resultState = STATE_NORMAL;
            }
        }

        return resultState;
    }

    /**
     * Receives long presses on the three row layouts; a press takes effect only while
     * updateRowState has left the row long-clickable.
     */
    private class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (v.equals(zhujieLayout)) {
                confirmDelete(R.string.delete_zhujie_prompt, 1);
            } else if (v.equals(yiwenLayout)) {
                confirmDelete(R.string.delete_yiwen_prompt, 3);
            } else if (v.equals(shangxiLayout)) {
                confirmDelete(R.string.delete_shangxi_prompt, 4);
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

    }

    /**
     * On confirm, starts deletion unless one is already running. It then records version 0 and a
     * not-unzipped status for the package in DownloadTable, and does this even when deletion was
     * already in progress. The row changes through the delete broadcasts, not here.
     */
    private void confirmDelete(int messageId, final int type) {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(messageId);
        dialog.setNegativeText(R.string.no);
        dialog.setPositiveText(R.string.yes);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 若该包不在删除中，才执行下列操作
                if (!PackageDownloader.isDeleting(type)) {
                    PackageDownloader.deletePackage(DownloadActivity.this, type);
                }

                // 设置标记，记录本地是否下载过数据包
                String packageName = AppUtils.getPackageName(type);
                // The package name comes from AppUtils.getPackageName for this type, so both table
                // updates apply to the same record.
                DownloadTable.setVersion(DownloadActivity.this, packageName, 0);
                DownloadTable.updateUnzipStatus(DownloadActivity.this, packageName, false);
                // Dismissed only after the deletion request and the table updates have been
                // issued.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
