package de.dalnovan.sisframework.gpl.connectionmanager.requesthandler;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.SISServerConnectionConfig;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.util.LinkedList;

/**
 * Queues requests and runs them off the caller's thread. Either one worker thread drains the queue
 * in order, or, with fullAsync, each added request starts its own thread.
 */
public class SISCustomRequestHandlerAsync {
	/**
	 * The SISCustomRequestHandler reference
	 */
	public SISCustomRequestHandler mRequestHandler;

	/**
	 * The RequestsHandlerThread reference
	 */
	private RequestsHandlerThread mRequestsHandlerThread;

	/*
	 * Request synchronization lock object
	 */
	private Object mRequestsLock = new Object();

	/*
	 * The request queue
	 */
	private LinkedList<RequestDataHolder> mRequestsQueue = new LinkedList<RequestDataHolder>();

	/**
	 * Indicator if more than one request are executed in the same time
	 */
	private boolean mFullAsync;

	/*
	 * The library interface used for logging
	 */
	private LibraryInterface mLibraryInterface;

	/**
	 * Constructor
	 * 
	 * @param libraryInterface
	 *            The library interface
	 * @param config
	 *            The server configuration reference
	 * @param fullAsync
	 *            Indicator if more than one request are executed in the same
	 *            time
	 */
	public SISCustomRequestHandlerAsync(final LibraryInterface libraryInterface, final SISServerConnectionConfig config,
			final boolean fullAsync) {
		mRequestHandler = new SISCustomRequestHandler(libraryInterface, config);
		mLibraryInterface = libraryInterface;
		mFullAsync = fullAsync;
	}

	/**
	 * Put the <code>request</code> in the front of the request queue
	 * 
	 * @param request
	 *            The request reference
	 * @param requestResultListener
	 *            The listener which will handle the result of the request
	 */
	public void insertRequst(final SISRequest request, final OnSISRequestResultListener requestResultListener) {
		putRequst(true, request, requestResultListener);
	}

	/**
	 * Add the <code>request</code> to the end of the request queue
	 * 
	 * @param request
	 *            The request reference
	 * @param requestResultListener
	 *            The listener which will handle the result of the request
	 */
	public void addRequst(final SISRequest request, final OnSISRequestResultListener requestResultListener) {
		putRequst(false, request, requestResultListener);
	}

	/**
	 * Adds the request either to the front or to the end of the request queue
	 * 
	 * @param insertAsFirst
	 *            The request should be put in front of other requests
	 * @param request
	 *            The request
	 * @param requestResultListener
	 *            The listener which will handle the result of the request
	 */
	protected void putRequst(final boolean insertAsFirst, final SISRequest request,
			final OnSISRequestResultListener requestResultListener) {
		// A null request is ignored. Nothing is queued and no thread is started.
		if (request != null) {
			synchronized (mRequestsLock) {
				if (insertAsFirst) {
					mRequestsQueue.addFirst(new RequestDataHolder(request, requestResultListener));
				}
				else {
					mRequestsQueue.addLast(new RequestDataHolder(request, requestResultListener));
				}
			}

			// Each put starts one thread that takes a single entry from the head of the queue.
			// Which request that thread runs depends on the queue order when it runs, not on which
			// put started it.
			if (mFullAsync) {
				new Thread(getRequestExecutionRunnable()).start();
			}
			else {
				// In sequential mode a new worker is started only when there is none yet or the
				// last one has marked itself finished.
				synchronized (mRequestsLock) {
					if ((mRequestsHandlerThread == null) || (mRequestsHandlerThread.isFinished())) {
						mRequestsHandlerThread = new RequestsHandlerThread();
						mRequestsHandlerThread.start();
					}
				}
			}
		}
	}

	/**
	 * Cancel all reqests in the request queue
	 */
	public void cancelAllRequests() {
		SISLog.d(mLibraryInterface, "cancelAllRequests()");

		// The queue is copied and cleared under the lock, and the requests are cancelled
		// afterwards, so listener callbacks run without holding mRequestsLock.
		final LinkedList<RequestDataHolder> requestQueue = new LinkedList<RequestDataHolder>();

		synchronized (mRequestsLock) {
			requestQueue.addAll(mRequestsQueue);
			mRequestsQueue.clear();
		}

		for (final RequestDataHolder request : requestQueue) {
			final SISRequest sisRequest = request.getRequest();

			sisRequest.cancel();

			final OnSISRequestResultListener listener = request.getRequestResultListener();
			if (listener != null) {
				// A cancelled request is reported with a null response. This is the same value a
				// queued request gets if it was already cancelled before it ran.
				listener.onRequestResultReady(sisRequest, null);
			}
		}
	}

	/**
	 * Create a runnable which executes the request from the request queue.
	 * 
	 * @return The runnable which execute the request
	 */
	private Runnable getRequestExecutionRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				SISLog.d(mLibraryInterface, "getRequestExecutionRunnable(): run()");

				RequestDataHolder requestDataHolder = null;
				// Takes at most one request. An empty queue, for example after cancelAllRequests,
				// makes this run do nothing.
				synchronized (mRequestsLock) {
					if (!mRequestsQueue.isEmpty()) {
						requestDataHolder = mRequestsQueue.removeFirst();
					}
				}
				if (requestDataHolder != null) {
					final OnSISRequestResultListener requestResultListener = requestDataHolder.getRequestResultListener();
					final SISRequest request = requestDataHolder.getRequest();
					if (!request.isCanceled()) {
						// Runs outside the lock, so puts and cancels are not blocked while a
						// request executes.
						final SISResponse response = mRequestHandler.handleReqest(request);
						if (requestResultListener != null) {
							requestResultListener.onRequestResultReady(request, response);
						}
					}
					else {
						if (requestResultListener != null) {
							requestResultListener.onRequestResultReady(request, null);
						}
					}
				}
			}
		};
	}

	/**
	 * The request data holder
	 */
	private static class RequestDataHolder {
		private SISRequest mRequest;
		private OnSISRequestResultListener mOnRequestResultListener;

		/**
		 * The constructor
		 * 
		 * @param request
		 *            The request
		 * @param responseListener
		 *            The listener which will handle the result of the request
		 */
		public RequestDataHolder(final SISRequest request, final OnSISRequestResultListener responseListener) {
			mRequest = request;
			mOnRequestResultListener = responseListener;
		}

		/**
		 * Return the request
		 * 
		 * @return The request
		 */
		public SISRequest getRequest() {
			return mRequest;
		}

		/**
		 * Return the listener which will handle the result of the request
		 * 
		 * @return The listener
		 */
		public OnSISRequestResultListener getRequestResultListener() {
			return mOnRequestResultListener;
		}
	}

	/**
	 * The thread class which executes the requests of the request queue
	 */
	public class RequestsHandlerThread extends Thread {
		/**
		 * Starts as false, so a thread that was created but has not yet entered run() still counts
		 * as running.
		 */
		private boolean mIsFinished = false;

		/**
		 * Set the thread state to finished or running
		 * 
		 * @param isFinished
		 *            <code>true</code> to set state to finished or
		 *            <code>false</code> to set state to running
		 */
		public synchronized void setFinished(final boolean isFinished) {
			mIsFinished = isFinished;
		}

		/**
		 * Is the thread finish.
		 * 
		 * @return <code>true</code> if thread state is finished, or
		 *         <code>false</code> if the thread state is running
		 */
		public synchronized boolean isFinished() {
			return mIsFinished;
		}

		@Override
		public void run() {
			// Executes requests one after another and marks itself finished as soon as the queue
			// is seen empty after a run. A later put then starts a new thread.
			try {
				while (!isFinished()) {
					getRequestExecutionRunnable().run();

					synchronized (mRequestsLock) {
						setFinished(mRequestsQueue.isEmpty());
					}
				}
			}
			finally {
				synchronized (mRequestsLock) {
					setFinished(true);
				}
			}
		}
	}
}
