package org.dralario.util;

/** Feature flags: a feature's button shows only when its flag is on. */
public class Constants {
	public static final boolean bEnableSettings = true;
	public static final boolean bEnableSMS = true;
	public static final boolean bEnableAbout = true;
	public static final boolean bEnableFaq = true;
	public static final boolean bEnableLogout = true;
	public static final boolean bEnableCallerId = true;
	public static final boolean bEnableFindAgents = true;
	// their handlers do nothing
	public static final boolean bEnableRateCheck = false;
	public static final boolean bEnableAccountInfo = false;
	public static final boolean bEnableIssueTicketing = false;
	// the voucher fields are never read
	public static final boolean bEnableFundVoucher = false;
}
