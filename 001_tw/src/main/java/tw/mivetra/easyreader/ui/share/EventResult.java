/*
 * Base for dialog results: carries an event key and an untyped user object, and subclasses add
 * their own result fields.
 */
package tw.mivetra.easyreader.ui.share;

/**
 * 傳遞結果物件的基底
 * <p>
 * 作為 Dialog 與外界溝通的橋接物件
 */
public abstract class EventResult {
	private final String event;
	private final Object userObj;

	public EventResult() {
		this(null, null);
	}

	public EventResult(String event, Object userObj) {
		this.event = event;
		this.userObj = userObj;
	}

	public EventResult(Object userObj) {
		this(null, userObj);
	}

	public final String getEvent() {
		// Results built with the no-arg or user-object-only constructor have no event, so reading
		// it throws.
		if (this.event == null) {
			String s = getClass().getSimpleName();
			throw new RuntimeException("Get "+s+" Event return null");
		}

		return event;
	}

	/**
	 * 取得使用者額外傳遞的物件
	 *
	 * @param <T> 物件型別
	 * @return 傳遞物件
	 */
	public final <T> T getUserObj() {
		return (T) userObj;
	}
}
