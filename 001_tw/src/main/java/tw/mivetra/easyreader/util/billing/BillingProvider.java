/*
 * Lets a component expose its BillingManager to code that needs billing.
 */
package tw.mivetra.easyreader.util.billing;

public interface BillingProvider {
	BillingManager getBillingManager();
}
