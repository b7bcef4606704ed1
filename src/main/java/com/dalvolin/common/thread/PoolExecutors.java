/*
 * Lazily builds one process-wide ThreadPoolExecutor with double-checked locking on the volatile
 * executor field. Each getExecutor call then renames the shared NamedThreadFactory with the
 * caller's label, which affects only threads created afterwards, and execute routes tasks through
 * that same pool.
 */
package com.dalvolin.common.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理
 */
public class PoolExecutors {

    // CPU核心数量
    private static final int processors = Runtime.getRuntime().availableProcessors();

    // 核心线程大小
    private static final int corePoolSize = (processors * 2 > 0 ? Math.min(processors * 2, 100) : 0);

    // 最大线程大小
    private static final int maxPoolSize = 400;

    // 线程池
    private static volatile Executor executor;

    // 线程工厂
    private static volatile NamedThreadFactory factory;


    private PoolExecutors() {

    }

    /**
     * 获取线程池
     */
    public static Executor getExecutor(String custom) {
        // Reads the volatile field once so the common path takes no lock.
        Executor ret = PoolExecutors.executor;
        if (ret == null) {
            synchronized (PoolExecutors.class) {
                if (PoolExecutors.executor == null) {
                    // Zero seconds with TimeUnit.SECONDS means threads above the core count end as
                    // soon as they go idle.
                    int keepAliveTime = 0;

                    /*
                     * corePoolSize: 核心线程数大小  
                     * maximumPoolSize: 最多容纳的线程  
                     * BlockingQueue<Runnable> 是承载Runnable的队列 如果咱们线程池容纳的线程全部被占用 新来的线程进入队列等待
                     * long keepAliveTime:当你的核心线程数 超过了某个大小后,会回收线程的时间
                     * TimeUnit 时间单位
                     * ThreadFactory 线程工程 如果干掉他 会有默认的 但是无法修改名字
                     */
                    factory = new NamedThreadFactory();
                    // A SynchronousQueue holds no tasks, so each task needs a free or new thread;
                    // once 400 threads are busy, the default AbortPolicy throws
                    // RejectedExecutionException. With 4 processors the core size is 8; with 60 it
                    // is capped at 100.
                    PoolExecutors.executor = new ThreadPoolExecutor(
                            corePoolSize,
                            maxPoolSize,
                            keepAliveTime,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            factory
                    );
                }

                ret = executor;
            }
        }

        // The prefix is changed on every call, even when the pool already exists, and later labels
        // replace earlier ones.
        if (factory != null) {
            factory.setNamePrefix(custom);
        }

        return ret;
    }


    public static void execute(String custom, Runnable task) {
        getExecutor(custom).execute(task);
    }


    private static class NamedThreadFactory implements ThreadFactory {


        /**
         * Shared by all factories; each constructor call and each setNamePrefix call takes the
         * next number.
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

        // 统计线程数量
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final ThreadGroup group;

        // 用来接收 new Thread的 名字前缀
        private String namePrefix;

        NamedThreadFactory() {

            SecurityManager s = System.getSecurityManager();

            this.group = (s != null) ? s.getThreadGroup()
                    : Thread.currentThread().getThreadGroup();

            // The first factory gets the number 1 here, so the first setNamePrefix("net") gives
            // "net-pool-2-thread-".
            this.namePrefix = "pool-" + POOL_NUMBER.getAndIncrement() + "-thread-";

        }

        @Override
        public Thread newThread(Runnable r) {
            // threadNumber is never reset when the prefix changes, so numbering continues across
            // prefixes; a stack size of 0 leaves the stack size to the VM.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);

            // Threads inherit daemon status and priority from the creating thread, so both are
            // forced to the defaults here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                //设置普通优先级
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }

        public void setNamePrefix(String custom) {
            // Each call draws a fresh pool number, so repeated calls with the same label still
            // yield different prefixes.
            this.namePrefix = String.format("%s-pool-%s-thread-", custom, POOL_NUMBER.getAndIncrement());
        }

    }

}
