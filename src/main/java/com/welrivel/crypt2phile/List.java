package com.welrivel.crypt2phile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class List extends ListActivity {
	// @formatter:off
	private DBengine mDBengine;
	FoldersAdapter myAdapter;
	private ArrayList<myFolder> allFolders;
	private TextView mRecCount;	// count of recs
	
	/**
	 * Caches the row's child views and the folder shown, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		myFolder mFolder; // Hold the folder shown in each row
		TextView mTitle;
		TextView mCreateDate;
		TextView mUpdateDate;
		TextView mStarred;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		registerForContextMenu(getListView());   // listrow
		mRecCount = (TextView) findViewById(R.id.rec_count);
		mDBengine = new DBengine(this);   // Wire up db engine
		// Keeps the soft keyboard hidden while the list is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		myAdapter = new FoldersAdapter(this);
		setListAdapter(myAdapter);  // Renders the listrow
		String mVerbiage = "Tap a folder to display text.  'Long-press' to edit/delete.";
		Toast.makeText(List.this, mVerbiage, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the list when the activity comes back, so edits and deletes made in Detail show
		// up.
		myAdapter = new FoldersAdapter(this);
		setListAdapter(myAdapter);  // Renders the listrow
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();
// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_list_sort_title: // #0 By Title
			// The sort type is stored as a string "0"-"3" and read back in BuildList; the new
			// adapter then reloads in that order.
			mEditor.putString("SortType", "0");
			mEditor.commit();
			myAdapter = new FoldersAdapter(this);
			setListAdapter(myAdapter);  // Renders the listrow
			return true;
		case R.id.menu_list_sort_starred: // #1 By Starred
			mEditor.putString("SortType", "1");
			mEditor.commit();
			myAdapter = new FoldersAdapter(this);
			setListAdapter(myAdapter);  // Renders the listrow
			return true;
		case R.id.menu_list_sort_updatedate: // #2 By Update Date
			mEditor.putString("SortType", "2");
			mEditor.commit();
			myAdapter = new FoldersAdapter(this);
			setListAdapter(myAdapter);  // Renders the listrow
			return true;
		case R.id.menu_list_sort_createdate: // #3 By Create Date
			mEditor.putString("SortType", "3");
			mEditor.commit();
			myAdapter = new FoldersAdapter(this);
			setListAdapter(myAdapter);  // Renders the listrow
			return true;
		case R.id.menu_list_deleteedit:
			String mVerbiage = "'Long-press' a folder to edit/delete it.";
			Toast.makeText(List.this, mVerbiage, Toast.LENGTH_LONG).show();
			return true;
		// Closes the list without storing a ListRecNo.
		case R.id.menu_list_close:
			finish();   // close this activity
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

// Store the tapped folder's rec num and close the list
	@Override
	public void onListItemClick(ListView lstView, View view, int position, long id) {
		// Stores the chosen folder's record number as a string under ListRecNo for the caller to
		// read after this activity finishes.
		SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();
		// id is the list position (see getItemId), not the db record number; the record number
		// comes from the folder object at that position.
		myFolder mFolderObj = allFolders.get((int) id);
		mEditor.putString("ListRecNo", Integer.toString(mFolderObj.recnum));
		mEditor.commit();
		finish();   // close this activity
	}

// Create a screen context menu for edit/delete of List.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.lp_list, menu);
	}

// Process user menu choices.  Interrogate 'id' to determine which list row it applies to.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id is the row position, so it selects the long-pressed folder from allFolders; its
		// recnum is the key used for edit and delete.
		myFolder mFolderObj = allFolders.get((int) info.id);
		int recno = mFolderObj.recnum;

		switch (item.getItemId()) {
		case R.id.lp_list_edit:
			Intent launchDetail = new Intent(this, Detail.class);
			launchDetail.putExtra("Source", "List");
			launchDetail.putExtra("recnum", Integer.toString(recno));
			startActivity(launchDetail);
			return true;		// end case: edit

		case R.id.lp_list_delete:
			String mDelFlag = mFolderObj.deletelock;
			// A deletelock of "1" blocks deletion; any other value, including "0", lets the delete
			// go ahead. A null deletelock throws here.
			if (mDelFlag.equals("1")) {	// Restrict deletion if =1
				String mVerbiage = "* Folder is delete-protected. Edit folder to clear delete-lock.";
				Toast.makeText(List.this, mVerbiage, Toast.LENGTH_LONG).show();
				return true;
			} else {
				// Starts as false so that an exception inside deleteFolder is reported as a failed
				// delete.
				Boolean mStatus = false;
				mDBengine.open();
				try {
					mStatus = mDBengine.deleteFolder(recno);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closed after the try/catch so the db is closed whether or not deleteFolder
				// threw.
				mDBengine.close();
// Report db result and insert into RemoteLog
				String mVerbiage = "";
				// "hh" is a 12-hour clock with no AM/PM or date, so log entries show only the time
				// of day.
				String mTimeStamp = (String) DateFormat.format("hh:mm:ss", new Date());
				String mEvent = "";
				String mJoinstr = "\n";
				String mConstructLog = "";
				// The list is rebuilt on both success and failure, so the rows and the count shown
				// always match the db after the attempt.
				if (mStatus) {
					myAdapter = new FoldersAdapter(this);
					setListAdapter(myAdapter);  // Renders the listrow
					SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
					SharedPreferences.Editor mEditor = prefs.edit();
					String mRemoteLog = prefs.getString("RemoteLog", "");
					mEvent = "A folder is deleted from the database.";
					// With no earlier log the entry stands alone; otherwise the new entry goes
					// before the old text, newest first, e.g. "10:15:02  A folder is deleted..." +
					// "\n" + the previous log.
					if (mRemoteLog.length() == 0) {  // Handle initial condition
						mConstructLog = mTimeStamp + "  " + mEvent;
					} else	{ // normal process
						mConstructLog = mTimeStamp + "  " + mEvent + mJoinstr + mRemoteLog;			
					}
					mEditor.putString("RemoteLog", mConstructLog);
					mEditor.commit();
					mVerbiage = "Folder is deleted from the database.";
				} else {
					myAdapter = new FoldersAdapter(this);
					setListAdapter(myAdapter);  // Renders the listrow
					SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
					SharedPreferences.Editor mEditor = prefs.edit();
					String mRemoteLog = prefs.getString("RemoteLog", "");
					mEvent = "* An unspecified delete error occurred.";
					if (mRemoteLog.length() == 0) {  // Handle initial condition
						mConstructLog = mTimeStamp + "  " + mEvent;
					} else	{ // normal process
						mConstructLog = mTimeStamp + "  " + mEvent + mJoinstr + mRemoteLog;			
					}
					mEditor.putString("RemoteLog", mConstructLog);
					mEditor.commit();
					mVerbiage = "* Sorry, an unspecified database delete error.";
				}
				
				Toast.makeText(List.this, mVerbiage, Toast.LENGTH_SHORT).show();
				
			}
			return true;	// end: case delete

		// Only dismisses the menu; nothing changes.
		case R.id.lp_list_close:
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

// Construct our own Folder object to append into allFolders arraylist
	private class myFolder {
		public int recnum;
		public String title;
		public String createdate;
		public String updatedate;
		public String deletelock;
		public String star;

		public myFolder(int mRecNum, String mTitle, String mCreateDate, String mUpdateDate,
				String mDeleteLock, String mStar) {
			recnum = mRecNum;
			title = mTitle;
			createdate = mCreateDate;
			updatedate = mUpdateDate;
			deletelock = mDeleteLock;
			star = mStar;
		}
	}

// BaseAdapter could be any adapter type
	private class FoldersAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

// Constructor gets folders from data model and renders the View
		public FoldersAdapter(Context c) {
			super();
			mInflater = LayoutInflater.from(c);
			// Each new adapter replaces allFolders with a fresh list, so every rebuild (create,
			// restart, sort change, delete) reloads all rows from the db and drops the previous
			// list.
			allFolders = new ArrayList<myFolder>();
			BuildList();
			// The record count on screen is updated on each rebuild, so mRecCount must be set
			// before any FoldersAdapter is built.
			int count = getCount();
			mRecCount.setText(Integer.toString(count));  // Write rec-count to screen
		}

//		Called from the constructor to load all folders from the db
		public void BuildList() {
			String mSortType;
			int mSortTypeI;
			SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
			mSortType = prefs.getString("SortType", "");
			// SortType must already hold a number; an unset preference gives "" and
			// Integer.parseInt throws NumberFormatException, so the first load depends on SortType
			// having been written before.
			mSortTypeI = Integer.parseInt(mSortType);  // Convert string to integer
			mDBengine.open();
//			Get all folders from db into our ArrayList:  allFolders
			Cursor c = mDBengine.getAllFolders(mSortTypeI);  // sort by int 0-3
			// The activity manages the cursor's lifecycle; the cursor is never closed here.
			startManagingCursor(c);
			// An empty result leaves allFolders empty and the count at 0.
			if (c.moveToFirst()) {	// Walk every row of the cursor
				do {
					int recnum = c.getInt(c.getColumnIndex("num"));
					String foldtitle = c.getString(c.getColumnIndex("title"));
					String createDate = c.getString(c.getColumnIndex("createdate"));
					String updateDate = c.getString(c.getColumnIndex("updatedate"));
					String dellock = c.getString(c.getColumnIndex("locked"));
					String starflag = c.getString(c.getColumnIndex("starred"));
					myFolder stage = new myFolder(recnum, foldtitle, createDate, updateDate, dellock, starflag);
					allFolders.add(stage);
				} while (c.moveToNext());
			}
			mDBengine.close();
		}   //BuildList()

		public int getCount() {
			return allFolders.size();
		}

		public myFolder getItem(int i) {
			return allFolders.get(i);
		}

		public long getItemId(int i) {
			// The row id equals the position, which is why the click and context handlers index
			// allFolders with the id directly; returning the db rec num here would break those
			// lookups.
			return i;
		}

//		##########################   Build the listrow
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views reuse their holder; a view with no tag gets a new holder, and the tag
			// is set again at the end of getView.
			if (convertView != null && convertView.getTag() != null) {
// Recycle existing view & viewholder if possible
				holder = (ViewHolder) convertView.getTag();
			} else {
// Otherwise inflate a new view and viewholder:
				convertView = mInflater.inflate(R.layout.listrow, null);
				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.foldertitle);
				holder.mCreateDate = (TextView) convertView.findViewById(R.id.createdate);
				holder.mUpdateDate = (TextView) convertView.findViewById(R.id.updatedate);
				holder.mStarred = (TextView) convertView.findViewById(R.id.starred);
			}
			holder.mFolder = getItem(position);
			holder.mTitle.setText(holder.mFolder.title);
			holder.mCreateDate.setText(holder.mFolder.createdate);
			holder.mUpdateDate.setText(holder.mFolder.updatedate);
			// Only a star value of "1" shows "*"; a blank keeps the column width. A null star
			// throws here.
			if (holder.mFolder.star.equals("1")) {
				holder.mStarred.setText("*");
			} else {
				holder.mStarred.setText("  ");
			}
			convertView.setTag(holder);		// LastLine of getView()
			return convertView;
		}	// end ListAdapter.getView()

	}   //  private class FoldersAdapter
	
	
} //  public class List extends ListActivity
