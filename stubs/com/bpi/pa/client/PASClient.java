package com.bpi.pa.client;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's billing and activation client, which cannot be had. It always answers
 * unpaid: the status is 0 (trial), and an activation request is only counted, it activates
 * nothing. Only code among the tests sets the status to 1 (paid).
 */
public class PASClient
{
	static int status = 0;
	static int requests = 0;

	public void initPASClient(MIDlet midlet)
	{
	}

	public void endPASClient()
	{
	}

	public void activationRequest()
	{
		requests++;
	}

	public int getActivationStatus()
	{
		return status;
	}
}
