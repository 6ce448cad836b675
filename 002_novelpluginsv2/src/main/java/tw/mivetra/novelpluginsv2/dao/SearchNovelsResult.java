/*
 * Search result; novels starts as an empty list, so withIds can walk it even after an early error.
 */
package tw.mivetra.novelpluginsv2.dao;

import java.util.ArrayList;
import java.util.List;

public class SearchNovelsResult {
	public boolean err;
	public String errmsg;
	public boolean unexpected;
	public boolean verify;
	public String nextpageurl;
	public List<Novel> novels = new ArrayList<>();
}
