/*
 * Writes timestamped log lines through log4j to one text file per day, named by date, in a
 * configurable directory, and also to LogCat. Every public logging method first calls init. init
 * rebuilds the log4j configuration only when today's file name differs from the cached fileName,
 * and then prunes files whose names sort at or before the expiry cutoff. The debug-mode and
 * directory setters clear fileName, so the next logging call reconfigures. Each message starts
 * with the caller's stack frame, found at a fixed depth, and errors and warnings carry the full
 * stack trace of the Throwable.
 */
package com.pelrevex.plugin.obtain_location.utils;

import android.text.format.DateFormat;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *
 * 日志记录工具
 *
 */
public class LogTool {
    //日志目录默认地址
    protected static String logDirPath = "/storage/sdcard0/DefaultAppLog";
    //记录过期天数，默认100天
    protected static long expiredDay = 100L;
    //日志记录对象
    protected static Logger logger;
    //日志文件名
    protected static String fileName;
    //是否是调试模式，true才能记录debug，正式版本为false
    protected static boolean isDebug = true;

    /**
     * 是否是调试模式，true才能记录debug，正式版本为false
     * @param isDebug 是否是调试模式，true才能记录debug，正式版本为false
     */
    public static void setIsDebug(boolean isDebug) {
        // Clearing fileName makes the next init rebuild the configuration, even on the same day.
        LogTool.isDebug = isDebug;
        fileName = null;
    }

    /**
     * 设置日志输出目录
     * @param logDirPath 日志输出目录。默认目录/storage/sdcard0/DefaultAppLog
     */
    public static void setLogDirPath(String logDirPath) {
        // The new directory takes effect at the next logging call, because clearing fileName
        // forces init to reconfigure.
        LogTool.logDirPath = logDirPath;
        LogTool.fileName = null;
    }

    /**
     * 设置日志文件过期天数
     * @param pExpiredDay 日志过期天数，默认100天
     */
    public static void setExpiredDay(long pExpiredDay) {
        // This value is read only when init prunes, so a new value applies at the next
        // reconfiguration, not at once.
        expiredDay = pExpiredDay;
    }


    /**
     * 初始化日志输出目录
     * @return 日志输出目录
     */
    protected static File onCreateLogDir() {
        File destDir = new File(logDirPath);
        if (destDir.exists() && destDir.isDirectory()) {
        } else {
            destDir.mkdirs();
        }
        return destDir;
    }

    /**
     * 删除过期日志文件
     * @param pLogFilesDir   日志文件目录
     */
    protected static void deleteExpiredLog(File pLogFilesDir) {
        if (pLogFilesDir == null) {
            return;
        }

        if (!pLogFilesDir.exists() || !pLogFilesDir.isDirectory()) {
            return;
        }

        File[] fs = pLogFilesDir.listFiles();
        if (fs == null) {
            return;
        }

        // The cutoff is expiredDay days before now, in milliseconds. For example, 100 days gives
        // 8,640,000,000 ms, and the arithmetic stays in long because expiredDay is long.
        long time = System.currentTimeMillis();
        //超过expiredDay天过期
        long expiredInterval = expiredDay * 24 * 3600 * 1000;
        //删除此天以及以前的文件
        String sCompareTxt = DateFormat.format("yyyy-MM-dd", time - expiredInterval) + ".txt";
        for (int i = 0; i < fs.length; i++) {
            File file = fs[i];
            if (file == null) {
                continue;
            }
            // Names are compared as text, and for yyyy-MM-dd.txt names text order equals date
            // order, so the cutoff day and every earlier day are deleted. Any other file whose
            // name sorts at or below the cutoff text is deleted too.
            int cmp = file.getName().compareToIgnoreCase(sCompareTxt);
            if (cmp <= 0) {
                file.delete();
            }
        }
    }

    /**
     * 初始化日志配置
     */
    protected static synchronized void init() {
        long time = System.currentTimeMillis();
        String tFileName = DateFormat.format("yyyy-MM-dd", time) + ".txt";
        // A null fileName never matches, so the first call, or the first call after a setter,
        // always reconfigures.
        if(tFileName.equalsIgnoreCase(fileName)) {
            //同一天的日志，复用已有配置
            return;
        }

        File pLogFilesDir = onCreateLogDir();
        fileName = tFileName;
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(new File(pLogFilesDir, fileName).getAbsolutePath());
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.DEBUG);
        //同时输出到LogCat
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setInternalDebugging(true);
        //设置日志的输出格式
        logConfigurator.setFilePattern("%d{HH:mm:ss,SSS} %p %m%n");
        //设置输出
        logConfigurator.setMaxFileSize(Long.MAX_VALUE);
        logConfigurator.setImmediateFlush(true);
        logConfigurator.configure();
        logger = Logger.getLogger("Log4J");
        //删除过期日志文件
        deleteExpiredLog(pLogFilesDir);
    }

    //得到调用者的信息
    protected static String getCallerInfo() {
        StackTraceElement[] elmts = Thread.currentThread().getStackTrace();
        // Index 4 lies past the stack-walking frames, getCallerInfo and the public logging method,
        // so it names LogTool's caller. This holds only while getCallerInfo is called directly
        // from those methods.
        if (elmts == null || elmts.length < 5) {
            return "";
        }

        return elmts[4].toString();
    }

    /**
     * 把堆栈中的信息保存在字符串中
     * @param t 异常
     * @return 堆栈中的异常字符串
     */
    protected static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        return sw.getBuffer().toString().replaceAll("\n", "\r\n"); // stack trace as a string
    }

    /**
     * 记录错误
     * @param ex 异常信息
     */
    public static synchronized void error(Throwable ex) {
        init();

        String title = getCallerInfo() + "\r\n";
        String message = title + getStackTrace(ex);
        logger.error(message);
    }

    public static synchronized void warn(Throwable ex) {
        init();

        String title = getCallerInfo() + "\r\n";
        String message = title + getStackTrace(ex);
        logger.warn(message);
    }

    /**
     * 记录调试的信息
     * @param info 日志信息
     */
    public static synchronized void debug(String info) {
        // In release mode debug returns before init, so it neither writes nor triggers the daily
        // reconfiguration or pruning.
        if (!isDebug) {
            //正式版不加入这个日志
            return;
        }

        init();

        String s = getCallerInfo() + "\r\n";
        s += info;
        s += "\r\n";
        logger.debug(s);
    }

    /**
     * 记录正式版也可存在的信息
     * @param info 日志信息
     */
    public static synchronized void info(String info) {
        init();

        String s = getCallerInfo() + "\r\n";
        s += info;
        s += "\r\n";
        logger.info(s);
    }
}
