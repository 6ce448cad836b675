/*
 * Writes the fragment's mQuery into a Bundle on save and reads it back on restore, under a key
 * built from the class-name prefix, and hands the inherited fields to the parent class's saver in
 * both directions.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.os.Bundle;

import icepick.Injector;

import tw.mivetra.easyreader.ui.RecyclerLoaderFragment$$Icepick;

public class BookshelfFragNew$$Icepick<T extends BookshelfFragNew> extends RecyclerLoaderFragment$$Icepick<T> {
  private static final Injector.Helper H = new Injector.Helper("tw.mivetra.easyreader.ui.mynovels.BookshelfFragNew$$Icepick.");
  public void restore(T target, Bundle state) {
    if (state == null) return; // No super state to restore.
    target.mQuery = H.getString(state, "mQuery");
    super.restore(target, state);
  }
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mQuery", target.mQuery);
  }
}
