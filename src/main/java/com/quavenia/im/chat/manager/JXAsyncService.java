/*
 * Runs work and SDK callbacks off the caller's thread through one process-wide cached thread pool.
 * The holder class builds the single instance lazily, on the first getInstance call. asyncExecute
 * takes any Runnable, while each dispatch method wraps one callback invocation in its own task.
 * Because the pool may use several threads, two dispatched callbacks can run at the same time and
 * in either order.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 执行异步任务类
 * 
 */
public class JXAsyncService {

    private ExecutorService executor;

    private JXAsyncService() {
        // A cached pool starts a new thread whenever none is idle and keeps no waiting queue, so a
        // slow callback does not hold back the next one.
        executor = Executors.newCachedThreadPool();
    }

    private static final class InstanceHolder {

        private static final JXAsyncService instance = new JXAsyncService();
    }

    public static JXAsyncService getInstance() {
        return InstanceHolder.instance;
    }

    void asyncExecute(Runnable task) {
        executor.execute(task);
    }

    final void dispatchError(final JXCallback callback, final int error, final String errorInfo) {
        // A null callback is dropped here, before any task is submitted, and every dispatch method
        // does the same, so callers may pass null when they want no result.
        if (null == callback) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onError(error, errorInfo);
            }
        });
    }

    final void dispatchSuccess(final JXCallback callback) {
        if (null == callback) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onSuccess();
            }
        });
    }

    final void dispatchMessageError(final JXMessageCallback callback, final JXMessage message, final int error, final String errorInfo) {
        if (null == callback) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onError(message, error, errorInfo);
            }
        });
    }

    final void dispatchMessageSuccess(final JXMessageCallback callback, final JXMessage message) {
        if (null == callback) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onSuccess(message);
            }
        });
    }

    final void dispatchMessageTransfered(final JXMessageCallback callback, final JXMessage message, final long transfered, final long total) {
        if (null == callback) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onTransfered(message, transfered, total);
            }
        });
    }

    /**
     * Returns the same pool the dispatch methods use, so work submitted through it competes with
     * callbacks for threads.
     */
    final ExecutorService getExecutor() {
        return executor;
    }
}
