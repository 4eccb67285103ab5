/*
 * Inflates the help layout and its options menu, and closes the screen through either the close
 * button or the menu's close item; both paths call finish, and the activity keeps no state of its
 * own.
 */
package com.welrivel.crypt2phile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

/** The Help screen, started from Main's menu and from the textbox's long-press menu. **/

public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		Button mClose_button = (Button) findViewById(R.id.help_close_button);
		mClose_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.help, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_help_close:
			finish();
			return true;
		}
		// Items other than close fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
