/*
 * Wraps a DLQueue record and adds progress, position, priority and state for one download item.
 * Every getter except isDone reads a field of the wrapped queue, so queue must be set before they
 * are called. Only state 1 counts as done.
 */
package tw.mivetra.easyreader.data;

public class DLQueueData {

	DLQueue queue;
	public int progress;
	public int position;
	public int priority;
	public int state;

	public String getTitle() {
		return queue.novelName;
	}

	public String getUrl() {
		return queue.chapterUrl;
	}

	public String getFileName() {
		return queue.host;
	}

	public int getSiteId() {
		return queue.id;
	}

	public String getSavePath() {
		return queue.memo;
	}

	public String getChapterName() {
		return queue.chapterName;
	}

	public String getHost() {
		return queue.novelUrl;
	}

	public int getTotalPages() {
		return queue.status;
	}

	public boolean isDone() {
		return state == 1;
	}

	public boolean isReady() {
		return queue.isReady();
	}
}
