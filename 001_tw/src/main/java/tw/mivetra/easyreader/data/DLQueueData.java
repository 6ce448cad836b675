package tw.mivetra.easyreader.data;

/**
 * All getters except isDone read through queue, so queue must be set before they are called.
 */
public class DLQueueData {

	DLQueue queue;
	public int progress;
	public int position;
	public int priority;
	public int state;

	public String getTitle() {
		return queue.title;
	}

	public String getUrl() {
		return queue.url;
	}

	public String getFileName() {
		return queue.fileName;
	}

	public int getSiteId() {
		return queue.siteId;
	}

	public String getSavePath() {
		return queue.savePath;
	}

	public String getChapterName() {
		return queue.chapterName;
	}

	public String getHost() {
		return queue.host;
	}

	public int getTotalPages() {
		return queue.totalPages;
	}

	/**
	 * Only a state of exactly 1 counts as done.
	 */
	public boolean isDone() {
		return state == 1;
	}

	public boolean isReady() {
		return queue.isReady();
	}
}
