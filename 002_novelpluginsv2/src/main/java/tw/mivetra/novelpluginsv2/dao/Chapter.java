/*
 * Plain chapter entry that site parsers fill and JsonUtils serialises.
 */
package tw.mivetra.novelpluginsv2.dao;

public class Chapter {
	public String name;
	public String url;
	public boolean isGroup;
	public boolean hasParent;
}
