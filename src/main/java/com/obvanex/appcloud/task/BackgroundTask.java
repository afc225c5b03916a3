package com.obvanex.appcloud.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步执行一个后台任务，进度更新，后台任务完成回调
 * 提供用于管理后台任务线程池的线程池
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }
    /**
     * Static, so a notifyAll on it resumes every paused task at once.
     */
    protected static final Object pauseLock = new Object();
   
    /**
     * A thread DefaultFactory
     */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }
    };
    
	/**
     * A fifo thread task queue
     */
	private static final BlockingQueue<Runnable> workQueue = 
											new LinkedBlockingQueue<Runnable>();
    
    /**
     * A threadpool Executor
		   	corePoolSize 核心线程数量 3
		    maximumPoolSize 最大线程数量 128
	     	keepAliveTime 线程空闲时间  6 SECONDS
		    ThreadFactory 线程工厂  
	        workQueue 线程队列
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
    	  3, 128, 6,
          TimeUnit.SECONDS, workQueue, threadFactory);
    
    /**
     * Both queues are unbounded, so ThreadPoolExecutor never grows past its core size. At most 3
     * threads run on the first pool and 2 here; 128 is never reached, and extra tasks wait in FIFO
     * order.
     */
    private static final BlockingQueue<Runnable> secondaryWorkQueue = 
											new LinkedBlockingQueue<Runnable>();
    
    private static final ThreadFactory secondaryThreadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask_D #" + count.getAndIncrement());
        }
    };
    /**
     * 第二个线程池 corePoolSize 2, maximumPoolSize 128, keepAliveTime 4 SECONDS
     */
    private static final ThreadPoolExecutor secondaryExecutor = new ThreadPoolExecutor(2, 128, 4,
            TimeUnit.SECONDS, secondaryWorkQueue, secondaryThreadFactory);
    
    /**
     * 消息处理器....
     */
    private static final InternalHandler internalHandler = new InternalHandler();

    private final WorkerCallable<Params, Result> worker;

    private final FutureTask<Result> future;

    /**
     * Set to FINISHED only after onPostExecute; a cancelled task stays RUNNING.
     */
    private volatile Status status = Status.PENDING;

    /**
     * callable 任务类
     * @param <Params>
     * @param <Result>
     */
    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        /**
         * Set by execute before the future is submitted, which makes it visible to the pool
         * thread.
         */
        Params[] params;
    }

    /**
     * 任务与数据的消息载体
     * @param <Data>
     */
    private static final class AsyncResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        AsyncResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Created with no Looper, so it binds to the thread that first loads BackgroundTask; every
     * callback runs on that thread.
     */
    private static final class InternalHandler extends Handler {
        private InternalHandler() {
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public final void handleMessage(Message msg) {
            AsyncResult result = (AsyncResult) msg.obj;
            // These codes are separate from the values subclasses publish: publishProgress(3)
            // arrives as what 2 with data 3.
            switch (msg.what) {
            case 3:
            			// 后台工作任务已经取消且没有获得返回数据  就让他执行
            			// onCancelled()回调
            			result.task.onCancelled();
                break;

            case 2:
            			// onProgressUpdate(Progress... values) 回调
                result.task.onProgressUpdate(result.data);
                break;

            case 1:
            			// 任务已取消时回调 onPostExecute(null)
                result.task.onPostExecute(result.task.isCancelled() ? null : result.data[0]);
                result.task.status = Status.FINISHED;
                break;
            default:
            		break;	
            }
        }
    }

    public BackgroundTask() {
        worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Background priority keeps pool threads from competing with the UI.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                return doInBackground(params);
            }
        };
        
        this.future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                Result results = null;
                try {
                	results = get();
                } catch (InterruptedException e) {
                    android.util.Log.w("AsyncTask", e);
                } catch (ExecutionException e) {
                    // The exception leaves done() on the pool thread and no message 1 is sent, so
                    // onPostExecute never runs for a task that threw.
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // After a cancel, only onCancelled runs, never onPostExecute.
                    internalHandler.obtainMessage(3,
                            new AsyncResult<Void>(BackgroundTask.this, (Void[]) null)).sendToTarget();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing "
                            + "doInBackground()", t);
                }
                // After an InterruptedException, results is still null and onPostExecute gets
                // null.
                internalHandler.obtainMessage(1,
                        new AsyncResult<Result>(BackgroundTask.this, results)).sendToTarget();
            }
        };
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}. The
     * result of the computation must be returned by this method.
     *
     * @param params The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    /**
     * 后台执行 线程池执行完毕时的回调函数称为@result
     * @param result
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * 长时间后台任务进展报告回调函数
     */
    protected void onProgressUpdate(Progress... values) {
    }
    
    /**
     * 任务被取消时回调该函数
     */
    protected void onCancelled() {
    }

    /**
     * @return <tt>true</tt> if this task was cancelled before it completed
     */
    public boolean isCancelled() {
        return future.isCancelled();
    }

    /**
     * <p>Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.</p>
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     * task should be interrupted; otherwise, in-progress tasks are allowed
     * to complete.
     *
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * A task runs once: a second call throws. onPreExecute runs on the calling thread before the
     * work is queued.
     */
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Set before onPreExecute, so a nested execute call throws.
        status = Status.RUNNING;

        onPreExecute();

        //在取@future出来运行之前保存参数
        worker.params = params;
        executor.execute(future);
        return this;
    }
    
    /**
     * Same rules as execute, but runs on the 2-thread pool.
     */
    public final BackgroundTask<Params, Progress, Result> executeOnSecondaryPool(Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        status = Status.RUNNING;

        onPreExecute();

        //在取@future出来运行之前保存参数
        worker.params = params;
        secondaryExecutor.execute(future);
        return this;
    }


    /**
     * 消息式的通知.. 
     * execute multiple-time to update the progress of long task
     */
    protected final void publishProgress(Progress... values) {
        // Callable from any thread, even a constructor. Each call is its own message, handled in
        // order on the handler thread.
        internalHandler.obtainMessage(2,
                new AsyncResult<Progress>(this, values)).sendToTarget();
    }

}
