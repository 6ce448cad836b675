/*
 * Novel list result; novels starts empty, so withIds can walk it after errors.
 */
package tw.mivetra.novelpluginsv2.dao;

import java.util.ArrayList;
import java.util.List;

public class NovelListLoadResult {
	public boolean err;
	public String errmsg;
	public boolean verify;
	public String nextpageurl;
	public List<Novel> novels = new ArrayList<>();
}
