/*
 * Hides the soft keyboard when the login screen's background is tapped, so a tap outside the
 * fields dismisses it.
 */
package br.com.ixdaro.target.app.android.view;

import android.view.View;

import br.com.ixdaro.target.app.android.storage.DeviceUtil;

final class KeyboardDismissListener implements View.OnClickListener
{
	final LoginActivity activity;

	KeyboardDismissListener(LoginActivity a)
	{
		activity = a;
	}

	public final void onClick(View v)
	{
		DeviceUtil.hideKeyboard(activity);
	}
}
