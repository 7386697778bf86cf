/*
 * Stand-in for the Play licensing library's LicenseChecker. There is no licensing server here:
 * every check is refused as not licensed (561), from a thread other than the caller's, as the
 * real checker answers from its own.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	private static final int NOT_LICENSED = 561;

	/**
	 * All arguments are ignored; the library's checker decodes the public key here and rejects an
	 * invalid one.
	 */
	public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.dontAllow(NOT_LICENSED);
			}
		}).start();
	}

	public void onDestroy()
	{
	}
}
