/*
 * Writes log entries to logcat and, through a background thread, to one timestamped file per init
 * call. Each file task runs on a single-thread executor in submission order: the init task creates
 * the file, and any writeLog call queued after it appends one line. The public level methods send
 * only to logcat; writeLog, which appends to the file, is called within this class only from the
 * init task. close marks the logger uninitialized and shuts down the executor, which cannot be
 * restarted.
 */
package com.pelrevex.plugin.besall.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 详细日志工具类
 *
 * 功能:
 * 1. 输出日志到 logcat
 * 2. 写入日志到文件
 * 3. 支持不同日志级别
 */
public class FileLogger {

    private static final String TAG = "FileLogger";
    private static final String LOG_DIR = "logs";
    private static final String FILE_PREFIX = "app_log_";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * Used by formatLogLine for each line's timestamp, for example "[yyyy-MM-dd
     * HH:mm:ss.SSS][INFO][FileLogger] message".
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static Context context;
    private static File logFile;
    /**
     * Running all file tasks on one thread keeps the init, write and cleanup tasks in the order
     * they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
private static final boolean flag = false;

    // 日志文件是否已初始化
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final Object fileLock = new Object();

    /**
     * 初始化日志系统
     */
    public static void init(Context ctx) {
        if (ctx == null) {
            Log.e(TAG, "Context 不能为 null");
            return;
        }
        // The application context is stored so that this static field does not hold on to the
        // caller's Activity.
        context = ctx.getApplicationContext();

        // 在后台线程中初始化文件
        executor.execute(() -> {
            try {
                // 获取日志目录
                File dir = getLogDir();
                if (dir == null) {
                    Log.e(TAG, "无法创建日志目录");
                    return;
                }

                // 创建新的日志文件
                String fileName = FILE_PREFIX + DATE_FORMAT.format(new Date()) + ".log";
                logFile = new File(dir, fileName);

                // 如果文件不存在，创建它
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }

                // This must be set before the writeLog call below, which otherwise returns without
                // writing.
                initialized.set(true);
                Log.i(TAG, "文件日志已初始化: " + logFile.getAbsolutePath());

                // 写入 session 开始分隔线
                writeLog("INFO", "FileLogger", "========== 日志系统初始化 ==========");
            } catch (IOException e) {
                Log.e(TAG, "初始化日志文件失败", e);
            }
        });
    }

    /**
     * 获取日志目录
     * 应用外部存储目录或应用内部存储
     */
    private static File getLogDir() {
        // 尝试使用外部存储（无需权限）
        File dir = context.getExternalFilesDir(LOG_DIR);

        // getExternalFilesDir returns null when external storage is unavailable; the code then
        // falls back to the app's internal files directory.
        if (dir != null && (dir.exists() || dir.mkdirs())) {
            return dir;
        }

        // 降级到内部存储
        dir = new File(context.getFilesDir(), LOG_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    /**
     * 获取日志文件路径
     */
    public static String getLogFilePath() {
        // Returns null until the init task has run, or if it failed.
        return logFile != null ? logFile.getAbsolutePath() : null;
    }

    /**
     * 将日志写入文件（异步）
     */
    private static void writeLog(String level, String tag, String message) {
        // Entries logged before init finishes, or after close, are dropped without any logcat
        // output.
        if (!initialized.get() || logFile == null) {
            return;
        }

        String logLine = formatLogLine(level, tag, message);

        // 在后台线程写入文件
        executor.execute(() -> {
            synchronized (fileLock) {
                PrintWriter writer = null;
                try {
                    // 以追加模式打开文件
                    writer = new PrintWriter(new FileOutputStream(logFile, true));
                    writer.println(logLine);
                    writer.flush();
                } catch (IOException e) {
                    // 写入失败输出到 logcat
                    Log.e(TAG, "写入日志失败: " + e.getMessage());
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        });
    }

    /**
     * 格式化日志行
     * 格式: [时间][级别][TAG] 消息
     */
    private static String formatLogLine(String level, String tag, String message) {
        String time = TIME_FORMAT.format(new Date());
        return String.format("[%s][%s][%s] %s", time, level, tag, message);
    }

    // ==================== 公开日志方法 ====================

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * 清理旧日志文件
     * @param keepDays 保留天数
     */
    public static void cleanOldLogs(int keepDays) {
        executor.execute(() -> {
            File dir = getLogDir();
            if (dir == null) return;

            // The 1000L literal makes the product a long, so days are converted without int
            // overflow; keepDays 7 gives 7 × 86,400,000 = 604,800,000 ms.
            long cutoffTime = System.currentTimeMillis() - (keepDays * (24 * 60 * 60 * 1000L));
            File[] files = dir.listFiles();

            if (files != null) {
                // Every file in the directory is checked, whatever its prefix; with keepDays 0 any
                // file last modified before now is deleted, the current log included.
                for (File file : files) {
                    if (file.lastModified() < cutoffTime) {
                        boolean deleted = file.delete();
                        // FileLogger.d sends this only to logcat, not to the log file.
                        FileLogger.d(TAG, "删除过期日志: " + file.getName() + " (deleted=" + deleted + ")");
                    }
                }
            }
        });
    }

    /**
     * 关闭日志系统
     */
    public static void close() {
        initialized.set(false);
        // shutdown lets queued tasks finish but rejects new ones; the executor is final and never
        // recreated, so any later init, write or cleanup call throws RejectedExecutionException.
        executor.shutdown();
    }
}
