package com.bpi.pa.client;

/**
 * Test-only switch of the billing stand-in: sets it paid (status 1) or back to unpaid, and reads
 * how many activation requests it got.
 */
public final class Billing
{
	public static void setPaid(boolean paid)
	{
		PASClient.status = paid ? 1 : 0;
		PASClient.requests = 0;
	}

	public static int requests()
	{
		return PASClient.requests;
	}
}
