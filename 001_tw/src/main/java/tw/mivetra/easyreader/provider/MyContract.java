package tw.mivetra.easyreader.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class MyContract {

	/**
	 * The authority is the same string the helpers pass to applyBatch, so single calls and batches
	 * reach the same provider.
	 */
	public static final Uri baseUri = new Uri.Builder().scheme(
			ContentResolver.SCHEME_CONTENT).authority("tw.mivetra.easyreader.provider.MyProvider").build();

	interface FavColumns {}

	public static class Favorites implements FavColumns, BaseColumns {
		/**
		 * Private, so callers go through getContentUri; LocalNovels, DLNovels, DownloadQueues and
		 * RecentReadings expose theirs as public fields instead.
		 */
		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("favorites").build();

		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getSyncUri() {
			// Each call builds a new Uri from contentUri through buildUpon; the static URI itself
			// is never changed.
			return contentUri.buildUpon().appendPath("sync").build();
		}

		public static Uri getUpdateUri() {
			return contentUri.buildUpon().appendPath("update").build();
		}

		public static Uri getDistinctHostUri() {
			return contentUri.buildUpon().appendPath("distincthost").build();
		}

		public static Uri getUpdateCountUri() {
			return contentUri.buildUpon().appendPath("updatecount").build();
		}

		/**
		 * @return {{@link #getContentUri()}/item}
		 */
		public static Uri getItemUri() {
			return contentUri.buildUpon().appendPath("item").build();
		}
	}

	interface ReadLogColumns {}

	/**
	 * Implements only its column interface, so ReadLogs carries no BaseColumns _ID constant,
	 * unlike Favorites.
	 */
	public static class ReadLogs implements ReadLogColumns {
		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("readlogs").build();

		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getSyncUri() {
			return contentUri.buildUpon().appendPath("sync").build();
		}

		public static Uri getNonFavsUri() {
			return contentUri.buildUpon().appendPath("nonfavs").build();
		}

		public static Uri getNonFavLastChaptersUri() {
			return contentUri.buildUpon().appendPath("nonfavlastchapters")
					.build();
		}

		public static Uri getFavsUri() {
			return contentUri.buildUpon().appendPath("favs").build();
		}

		/**
		 * @return {{@link #getContentUri()}/item}
		 */
		public static Uri getItemUri() {
			return contentUri.buildUpon().appendPath("item").build();
		}
	}

	interface LocalReadLogColumns {}

	public static class LocalReadLogs implements LocalReadLogColumns {
		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("local_readlogs").build();

		/**
		 * @return {@link #contentUri}
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

		/**
		 * @return {@code contentUri/item}
		 */
		public static Uri getItemUri() {
			return contentUri.buildUpon().appendPath("item").build();
		}

	}

	interface BookmarkColumns {}

	public static class Bookmarks implements BookmarkColumns {
		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("bookmarks").build();

		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getNonFavsUri() {
			return contentUri.buildUpon().appendPath("nonFavs").build();
		}

		public static Uri getChaptersUri() {
			return contentUri.buildUpon().appendPath("chapters").build();
		}

		/**
		 * Like the other getters, this adds a single fixed segment, here "novel", after
		 * "bookmarks".
		 */
		public static Uri getNovelUri() {
			return contentUri.buildUpon().appendPath("novel").build();
		}

		public static Uri getSyncUri() {
			return contentUri.buildUpon().appendPath("sync").build();
		}

	}

	interface SiteColumns {}

	public static class Sites implements SiteColumns {

		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("sites").build();

		/**
		 * @return {@link #contentUri}
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getSyncUri() {
			return contentUri.buildUpon().appendPath("sync").build();
		}

	}

	/**
	 * Shares the SiteColumns interface with Sites but has its own sitestmp path.
	 */
	public static class SitesTmp implements SiteColumns {

		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("sitestmp").build();

		/**
		 * @return {@link #contentUri}
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

	}

	interface LocalNovelColumns {}

	public static class LocalNovels implements LocalNovelColumns {

		/**
		 * Public field and getter return the same object; LocalNovellsHelper reads it through
		 * getContentUri.
		 */
		public static final Uri contentUri = baseUri.buildUpon()
				.appendPath("localnovels").build();

		/**
		 * @return the content uri for {@code LocalNovels} table
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getLogsUri() {
			return contentUri.buildUpon().appendPath("logs").build();
		}
	}

	interface DLNovelColumns {}

	public static class DLNovels implements DLNovelColumns {

		public static final Uri contentUri = baseUri.buildUpon()
				.appendPath("dlnovels").build();

		/**
		 * @return {@code contentUri}
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

		/**
		 * @return {{@link #getContentUri()}/item}
		 */
		public static Uri getItemUri() {
			return contentUri.buildUpon().appendPath("item").build();
		}

	}

	interface DlQueueColumns {}

	public static class DownloadQueues implements DlQueueColumns {

		public static final Uri contentUri = baseUri.buildUpon()
				.appendPath("dlqueues").build();

		/**
		 * @return {@code contentUri}
		 */
		public static Uri getContentUri() {
			return contentUri;
		}

		/**
		 * @return {@link #contentUri}/groups
		 */
		public static Uri getGroupsUri() {
			// The getters of this class add groups, limit or count after dlqueues.
			return contentUri.buildUpon().appendPath("groups").build();
		}

		/**
		 * @return {@link #contentUri}/limit
		 */
		public static Uri getLimitUri() {
			return contentUri.buildUpon().appendPath("limit").build();
		}

		/**
		 * @return {@link #contentUri}/count
		 */
		public static Uri getCountUri() {
			return contentUri.buildUpon().appendPath("count").build();
		}
	}

	interface FavCategoryColumns {}

	public static class FavCategories implements FavCategoryColumns {

		private static final Uri contentUri = baseUri.buildUpon()
				.appendPath("fav_categories").build();

		public static Uri getContentUri() {
			return contentUri;
		}

		public static Uri getSyncUri() {
			return contentUri.buildUpon().appendPath("sync").build();
		}

		/**
		 * @return the explicit category uri
		 */
		public static Uri getCategoryUri(String catId) {
			// appendPath encodes catId, so characters such as a slash stay inside that one
			// segment; "7" gives .../fav_categories/7.
			return contentUri.buildUpon().appendPath(catId).build();
		}
	}

	interface RecentReadingColumns {}

	public static class RecentReadings implements RecentReadingColumns,
			BaseColumns {

		public static final Uri contentUri = baseUri.buildUpon()
				.appendPath("recent_readings").build();

		/**
		 * @return item uri where id must be provided
		 */
		public static Uri getItemUri() {
			return contentUri.buildUpon().appendPath("item").build();
		}

		/**
		 * @return item uri where id is provided by {@code id}
		 */
		public static Uri getByIdUri(int id) {
			// The id becomes a numeric segment, for example 42 gives .../recent_readings/42.
			return contentUri.buildUpon().appendPath(Integer.toString(id))
					.build();
		}

		/**
		 * @return search uri for {@code filter}, empty if null
		 */
		public static Uri getSearchUri(String filter) {
			// Adds two segments, search and then the filter, so "abc" gives
			// .../recent_readings/search/abc.
			return contentUri.buildUpon().appendPath("search")
					.appendPath(filter == null ? "" : filter).build();
		}

		public static Uri getCleanUri() {
			// Adds the clean segment to the recent readings URI, built anew on each call.
			return contentUri.buildUpon().appendPath("clean").build();
		}

	}
}
