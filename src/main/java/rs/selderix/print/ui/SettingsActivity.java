/*
 * Hosts the printer settings. It asks for the storage write permission, shows an up-arrow menu
 * icon with no side menu, starts with MainFragment for a new instance and just finishes on exit.
 */
package rs.selderix.print.ui;

import android.Manifest;
import android.os.Bundle;

import cs.ui.MainActivity;

import rs.rentetix.R;

public class SettingsActivity extends MainActivity
{
	@Override
	protected void onCreate(Bundle saved)
	{
		setRequiredPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
		super.onCreate(saved);
		setMenuIcon(R.drawable.ic_launcher_up);
		disableSideMenu();
	}

	@Override
	protected void onNewInstance()
	{
		setFragment(new MainFragment());
	}

	@Override
	protected void doExit()
	{
		finish();
	}
}
