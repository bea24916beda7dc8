/*
 * Downloads one file in fixed 256 KiB byte ranges, several at a time. process checks connectivity
 * and starts a background thread. That thread either builds the ranges from the file size or
 * rebuilds them from a stored comma list of completion flags, then runs a polling loop. Every 500
 * ms the loop tops up the running set from the pending pieces, drops finished ones, stops on a
 * failed piece, recomputes the speed and checks for completion. The loop ends when the task status
 * leaves 1, a piece fails, or the finish check succeeds.
 */
package com.lanvolia.android.zhiku.transmitter;

import android.content.Intent;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @description：多线程下载任务，创建一个任务的实例
 * 传入文件信息，按分片计算所有未下载完成的分片
 * 任务运行时每隔500毫秒检测下载进度并计算速度
 * 所有分片完成且本地文件大小达到文件总大小时，下载完成
 */
public class DownloadTask extends BaseTask {

    /**
     * Pieces still to download, built by getPieces. Ranges already marked complete in the stored
     * flags are left out, so an index in this list need not match the piece number.
     */
    protected List<DownloadPiece> mAllPieceList = new ArrayList<>();
    /**
     * Pieces that have been started and not yet seen as finished; addPiece2RunningList caps its
     * size at mMaxRunningThread.
     */
    protected List<DownloadPiece> mRunningPieceList = new ArrayList<>();
    /**
     * 256 * 1024 = 262144 bytes per piece.
     */
    public static final long DOWNLOAD_PIECE_SIZE = 256 * 1024;
    private boolean mIsAppCenture = false;
    public DownloadTask() {
        super();
        mIsDownloadTask = true;
    }

    public DownloadTask(FileBean fileInfo, String url, String fileName) {
        super(fileInfo, url, true);
    }

    public List<DownloadPiece> getAllPieceList() {
        return mAllPieceList;
    }

    public List<DownloadPiece> getRunningPieceList() {
        return mRunningPieceList;
    }

    public boolean isAppCenture() {
        return mIsAppCenture;
    }

    public void setAppCenture(boolean isAppCenture) {
        this.mIsAppCenture = isAppCenture;
    }

    /**
     * The piece count is the ceiling of size over piece size: a 614400-byte file gives 2 full
     * pieces plus a remainder, so 3. A file smaller than one piece, including size 0, gets 1. The
     * flag array is all null, so every piece is treated as unfinished.
     */
    public void init() {
        long filesize = mFileBean.getSize();
        int piecesCount;
        if (DOWNLOAD_PIECE_SIZE > filesize) {
            piecesCount = 1;
        } else if (filesize % DOWNLOAD_PIECE_SIZE == 0) {
            piecesCount = (int) (filesize / DOWNLOAD_PIECE_SIZE);
        } else {
            piecesCount = (int) (filesize / DOWNLOAD_PIECE_SIZE) + 1;
        }

        String[] completeStr = new String[piecesCount];
        getPieces(piecesCount, filesize, completeStr);
        mIsInit = true;
    }

    private void getPieces(int piecesCount, long filesize, String[] completeStr) {
        mAllPieceList.clear();
        int lastIndex = piecesCount - 1;
        long end, start = 0;

        // The start offset advances past both finished and unfinished pieces, so each range keeps
        // its place in the file. The last index, when unfinished, ends at filesize - 1; for
        // example, piece 2 of a 614400-byte file covers 524288 to 614399.
        for (int i = 0; i < piecesCount; i++) {
            end = start + DOWNLOAD_PIECE_SIZE - 1;
            // 分片完成标记：1 已完成，0 未完成
            if (completeStr != null && "1".equals(completeStr[i])) {
                mAllPieces.put(i, 1);
                start = end + 1;
            } else {
                mAllPieces.put(i, 0);
                DownloadPiece taskPiece;
                if (i == lastIndex) {
                    end = filesize - 1;
                    taskPiece = new DownloadPiece(this, i, start, end, true);
                } else {
                    taskPiece = new DownloadPiece(this, i, start, end, false);
                    start = end + 1;
                }
                mAllPieceList.add(taskPiece);
            }
        }
    }

    @Override
    public void process() {
        CommonUtils.log("i", "downtask", "开始下载"+mUrl);
        // Without a connection the task is marked failed with a message, and no thread is started.
        if (ListenNetState.haveInternet()) {
            // 任务状态：1 运行中，3 失败
            mTaskStatus = 1;
            new DownloadTasks().start();
        } else {
            setFailedStr("网络连接失败，请检查网络设置");
            mTaskStatus = 3;
        }
    }

    private void downloadPieces() {
        long lastFinishSize = getFinishSize();
        CommonUtils.log("i","下载开始", mFileBean.getRemoteId());
        // Slots freed by checkRunningList are refilled on the next pass, and the finish check runs
        // only after the speed has been sampled for this tick.
        while (mTaskStatus == 1) {
            addPiece2RunningList();
            if (!checkRunningList()) {
                break;
            }
            lastFinishSize = getSpeeds(lastFinishSize);
            if (isFinishTask())
                break;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the running list after the loop lets a later run start pieces again, since
        // addPiece2RunningList skips pieces already in that list.
        updateDb();
        CommonUtils.log("i","下载停止", mFileBean.getRemoteId());
        mRunningPieceList.clear();
    }

    /**
     * 添加任务到运行中数组
     */
    private void addPiece2RunningList() {
        if (mAllPieceList.size() <= 0 || mRunningPieceList.size() >= mMaxRunningThread)
            return;
        // addIndex starts at the number already running, so only free slots are filled; for
        // example, with 3 allowed and 1 running, at most 2 new pieces start.
        int addIndex = mRunningPieceList.size();
        DownloadPiece taskPiece;
        for (int i = 0, size = mAllPieceList.size(); i < size; i++) {
            taskPiece = mAllPieceList.get(i);
            // 分片状态 2 表示已完成
            if (taskPiece.getStatus() == 2
                    || mRunningPieceList.contains(taskPiece))
                continue;
            mRunningPieceList.add(taskPiece);
            taskPiece.start();
            addIndex++;
            if (addIndex == mMaxRunningThread)
                break;
        }
    }

    /**
     * 检测运行中的线程
     *
     * @return 下载失败返回false
     */
    private boolean checkRunningList() {
        boolean isOk = true;
        // Removing finished pieces frees their slots. The first failed piece ends the scan and
        // makes the caller leave the loop.
        for (Iterator<DownloadPiece> iter = mRunningPieceList.iterator(); iter.hasNext(); ) {
            DownloadPiece taskPiece = iter.next();
            // 分片状态：2 已完成，4 失败
            if (taskPiece.getStatus() == 2) {
                iter.remove();
                continue;
            }
            if (taskPiece.getStatus() == 4) {
                isOk = false;
                break;
            }
        }
        return isOk;
    }

    /**
     * 检测任务是否完成
     *
     * @return 完成返回true
     */
    private boolean isFinishTask() {
        File file = new File(mFileBean.getLocalPath());
        CommonUtils.log("i","downtask","下载中"+mFileBean.getRemoteId());
        if(file.exists()){
            CommonUtils.log("i","downtask",file.length()+"下载中2=="+mFileBean.getSize());
        }
        // Completion requires every piece to be finished and the local file to reach full length.
        if (file.exists() && file.length() >= mFileBean.getSize() && allPiecesComplete()) {
            // Sets the finished flag and broadcasts the box-list refresh action through the
            // application context.
            mIsFinish = true;
            Intent intent = new Intent(MainMyBoxActivity.REFRESH_BOX_LIST);
            AppContextData.getInstance().getContext().sendBroadcast(intent);
            return true;
        }
        return false;
    }

    private boolean allPiecesComplete() {
        for (DownloadPiece piece : mAllPieceList) {
            if (piece.getStatus() != 2)
                return false;
        }
        return true;
    }

    /**
     * Returns the current finished size so the next tick measures its progress from it.
     */
    private long getSpeeds(long lastFinishSize) {
        long curFinishSize = getFinishSize();
        // 每500毫秒检测一次，乘2得到每秒速度
        long progress = (curFinishSize - lastFinishSize) * 2;
        // For example, 51200 bytes gained in one tick gives 102400 bytes per second. A tick with
        // no gain halves the old speed, so 102400 decays to 51200, then 25600.
        if (progress != 0) {
            mSpeed = progress;
        } else {
            mSpeed /= 2;
        }
        return curFinishSize;
    }

    @Override
    protected void updateDb() {
    }

    private class DownloadTasks extends Thread {
        @Override
        public void run() {
            // A first run derives pieces from the file size, while a resumed run rebuilds them
            // from mAllPiecesStr; for example, "1,0,1" gives three pieces with only piece 1
            // queued. If that string has one character or fewer, the piece list is left as it was.
            if (!mIsInit) {
                init();
            } else {
                mAllPieces.clear();
                if (mAllPiecesStr.length() > 1) {
                    String[] pieceCompleteStr = mAllPiecesStr.split(",");
                    if (pieceCompleteStr != null && pieceCompleteStr.length > 0) {
                        int piecesCount = pieceCompleteStr.length;
                        getPieces(piecesCount, mFileBean.getSize(), pieceCompleteStr);
                    }
                }
            }
            downloadPieces();
        }
    }

}
