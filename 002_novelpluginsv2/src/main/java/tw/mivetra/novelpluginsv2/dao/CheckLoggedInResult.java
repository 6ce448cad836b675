/*
 * Login check result; by default checkLoggedInImp sets loggedIn from isLoggedInImp.
 */
package tw.mivetra.novelpluginsv2.dao;

public class CheckLoggedInResult {
	public boolean err;
	public String errmsg;
	public boolean loggedIn;
}
