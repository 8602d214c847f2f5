package com.kk.poem.data;

public class DataCallbacks {
	/**
	 * One listener can serve several requests, told apart by the requestType it passed in.
	 */
	public interface DataListener {
		/** Called on the main thread with the request's type and its result (null on failure). */
		void onDataLoaded(int requestType, Object result);
	}
}
