/*
 * Reports errors and sampled timings to Cat without blocking the caller. The static methods put
 * small records onto a bounded queue, and one background thread takes them off and turns each into
 * Cat transactions tagged with the Neocortex domain. perf(type, name) returns a handle that starts
 * timing at once, and its end() uses the configured perf rate to decide whether to queue the
 * elapsed nanoseconds. logError queues the error straight away. The queue is the state that caller
 * threads share with the consumer thread, and records are handled in the order they were queued.
 */
package com.dianping.neocortex.cat;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;
import com.dianping.cat.message.spi.MessageTree;
import com.dianping.cat.message.spi.internal.DefaultMessageTree;
import com.dianping.neocortex.configure.ConfigurableSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CatMonitor {

    /**
     * Written into the message tree of every error and timing that the consumer sends.
     */
    public static final String DOMAIN = "Neocortex";

    private static final String FAKE_IP = "0.0.0.0";

    /**
     * Bounds each poll so the consumer wakes at least this often even when nothing is queued.
     */
    private static final int BLOCK_TIME = 100; // 100[ms], 消费者BLOCK等待时间

    private ExecutorService executor;

    /**
     * Shared by all producer threads and the single consumer thread; holds at most 1000 items,
     * each a NeocortexError or a NeocortexTransaction.
     */
    private BlockingQueue<Object> queues = new ArrayBlockingQueue<Object>(1000);

    /**
     * Created when the class loads, so the consumer thread is already running before the first
     * perf or logError call returns.
     */
    private final static CatMonitor INSTANCE = new CatMonitor();

    private CatMonitor() {
        // A single thread means queued items become Cat messages one at a time, in queue order.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Consumer());
    }

    private boolean offerPerformance(String type, String name, long duration,
            Throwable cause) {
        // offer never blocks; when 1000 items are already waiting it returns false and this timing
        // is not recorded.
        return queues.offer(new NeocortexTransaction(type, name, duration, cause));
    }

    private boolean offerException(String message, Throwable throwable) {
        return queues.offer(new NeocortexError(message, throwable));
    }

    private Performance newPerf(String type, String name) {
        return new PerformanceImpl(type, name);
    }

    /**
     * The clock starts now; the caller calls fail(...) on error and end() when done, and only
     * end() can queue anything.
     */
    public static Performance perf(String type, String name) {
        return INSTANCE.newPerf(type, name);
    }

    public static void logError(Throwable cause) {
        logError(null, cause);
    }

    /**
     * message may be null, as in the one-argument overload; when the queue is full, offer returns
     * false and the error is not reported.
     */
    public static void logError(String message, Throwable cause) {
        INSTANCE.offerException(message, cause);
    }

    private static class NeocortexError {

        private String message;

        private Throwable throwable;

        public NeocortexError(String message, Throwable throwable) {
            this.message = message;
            this.throwable = throwable;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getThrowable() {
            return throwable;
        }

    }

    private static class NeocortexTransaction {

        private String type;

        private String name;

        private long duration;

        private Throwable cause;

        public NeocortexTransaction(String type, String name, long duration,
                Throwable cause) {
            this.type = type;
            this.name = name;
            this.duration = duration;
            this.cause = cause;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public long getDuration() {
            return duration;
        }

        public Throwable getCause() {
            return cause;
        }

        /**
         * A timing counts as failed only when fail(...) was called with a non-null cause.
         */
        public boolean isSuccess() {
            return cause == null;
        }

    }

    final class PerformanceImpl implements Performance {

        private long startTime;

        private String type;

        private String name;

        private Throwable cause;

        public PerformanceImpl(String type, String name) {
            this.type = type;
            this.name = name;
            // nanoTime is monotonic, so only the difference taken in end() has meaning.
            startTime = System.nanoTime();
        }

        @Override
        public void fail(Throwable cause) {
            this.cause = cause;
        }

        @Override
        public void end() {
            // Samples at the configured rate: with the default 0.00001, about one end() in 100,000
            // is reported; a rate of 1 or more reports every call, and 0 or less reports none.
            if (Math.random() < ConfigurableSettings.getInstance().getPerfRate()) {
                long duration = System.nanoTime() - startTime;
                // Each sampled end() queues a new record, so calling end() twice can report twice.
                INSTANCE.offerPerformance(type, name, duration, cause);
            }
        }

    }

    public class Consumer implements Runnable {

        @Override
        public void run() {

            // An interrupt while polling ends the loop and this thread returns; nothing in this
            // class starts a new consumer.
            try {
                while (true) {
                    // On timeout object is null, matches neither branch, and the loop polls again.
                    Object object = queues.poll(BLOCK_TIME, TimeUnit.MILLISECONDS);
                    if (object instanceof NeocortexError) {
                        NeocortexError error = (NeocortexError) object;
                        // The error is logged inside this transaction, and the domain is set
                        // before complete() closes it.
                        Transaction t = Cat.newTransaction("Log4j", "Error");
                        Cat.logError(error.getMessage(), error.getThrowable());
                        MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
                        ((DefaultMessageTree) tree).setDomain(DOMAIN);
                        t.complete();
                    } else if (object instanceof NeocortexTransaction) {
                        NeocortexTransaction tran = (NeocortexTransaction) object;

                        // Opened first and completed last, so it still encloses the inner
                        // transaction when that transaction's duration and status are changed
                        // after its complete().
                        Transaction wrap = Cat.newTransaction("Wrap", tran.getType());
                        Transaction t = Cat.newTransaction(tran.getType(), tran.getName());
                        MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
                        ((DefaultMessageTree) tree).setDomain(DOMAIN);
                        ((DefaultMessageTree) tree).setIpAddress(FAKE_IP);
                        t.complete();
                        DefaultTransaction dt = (DefaultTransaction) t;
                        // Replaces the duration with the value measured in PerformanceImpl.end(),
                        // a nanosecond count.
                        dt.setDurationInMicros(TimeUnit.NANOSECONDS.toMicros(tran.getDuration()));
                        // For example, a measured 2,500,000 ns is stored above as 2,500 µs; the
                        // status then depends on whether fail(...) recorded a cause.
                        if (tran.isSuccess()) {
                            t.setStatus(Message.SUCCESS);
                        } else {
                            t.setStatus(tran.getCause());
                        }
                        wrap.setStatus(Message.SUCCESS);
                        wrap.complete();
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }

        }

    }

}
