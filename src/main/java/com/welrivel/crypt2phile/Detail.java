/*
 * Shows one folder record for creating, editing or deleting it, with DBengine as storage. onCreate
 * reads the intent extras: Source "Main" with recnum "0" starts a new record holding the passed
 * text, while Source "Main" with another recnum, or Source "List", loads that record. The menu
 * handler then saves by insert or update, deletes, or closes. Saving and deleting set ClearFlag to
 * "1" in the sharedStorage preferences, and the save and delete results for real records also show
 * a toast and prepend a timestamped line to RemoteLog before finishing. mDeletelock and mStar hold
 * "0" or "1" and follow the two checkboxes.
 */
package com.welrivel.crypt2phile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Detail extends Activity {
	
	private EditText mDetailKeyhint;
    private EditText mDetailTitle;
	private TextView mDetailTextbox;
	private TextView mDetailUpdatedate;
	private TextView mDetailCreatedate;
	private CheckBox mDeleteBox;
	private CheckBox mStarBox;

	/**
	 * mDeletelock and mStar are set in onCreate and then by the checkbox listeners; the other
	 * strings are read from the views only when saving.
	 */
	private String mTitle, mKeyhint, mText, mCreatedate, mUpdatedate;
	private String mDeletelock, mStar;
	
	private DBengine mDBengine;
	
    private long mDBRecNumber = 0;   // Zero: insert mode; non-zero: edit mode
  
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		// Only constructed here; each database use below opens and closes it around a single call.
		mDBengine = new DBengine(this);
	    
		// Inits/Casts from xml library
		mDetailTitle=(EditText)findViewById(R.id.detail_title);
		mDetailKeyhint=(EditText)findViewById(R.id.detail_keyhint);
		mDetailTextbox=(TextView)findViewById(R.id.detail_textbox);
		mDetailUpdatedate=(TextView)findViewById(R.id.detail_updatedate);
		mDetailCreatedate=(TextView)findViewById(R.id.detail_createdate);
		mDeleteBox=(CheckBox)findViewById(R.id.detail_deletelock);
		mStarBox=(CheckBox)findViewById(R.id.detail_star);
		
		// keyboard hide at startup; remove this statement if you want the keyboard to show at startup
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
				
		
		// Retrieve the incoming data bundle via the start intent to set the detail fields
		Intent i = getIntent();
		Bundle details = i.getExtras();
 
		if (details != null) {
			// Source chooses how the screen is filled; any value other than "Main" or "List"
			// leaves the views empty.
			String mSource = details.getString("Source");
			if (mSource.equals("Main")) {    // If calling source Main for inserting a folder 	     
			  // If from main note folder is new and insert (else edit) 
			   mDBRecNumber = Long.valueOf(details.getString("recnum"));
			   String value = details.getString("textbox");
			   // In both Main modes the text body comes from the textbox extra, not the database.
			   // An edit started from Main therefore saves that passed text over the stored one.
			   mDetailTextbox.setText(value);
			   
			   // A new record gets today's date as both create and update date in yyyy-MM-dd form,
			   // and both flags start cleared.
			   if (mDBRecNumber == 0) {
		          Calendar c = Calendar.getInstance(); 
		          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		          mDetailUpdatedate.setText(df.format(c.getTime()));
		          mDetailCreatedate.setText(df.format(c.getTime()));
		          mDeleteBox.setChecked(false);
		          mStarBox.setChecked(false);
		          mDeletelock = "0";
		          mStar = "0";
			   }  // end if
			   else {   // if main note folder is old and edit
			                
		           mDBengine.open();
		           // getFolder has already moved to the first row, so its columns are read
		           // directly. startManagingCursor ties the cursor to this activity's lifecycle.
		           Cursor c = mDBengine.getFolder(mDBRecNumber);
		           mDBengine.close();
			        
		           startManagingCursor(c);
			   	   mDetailTitle.setText(c.getString(
			            c.getColumnIndexOrThrow(mDBengine.FOLDER_TITLE)));
			       mDetailKeyhint.setText(c.getString(
			            c.getColumnIndexOrThrow(mDBengine.KEY_HINT)));
			        	   
		            // The update date shown is today rather than the stored one, so saving stamps
		            // the edit with the current date. The create date is shown from the record and
		            // written back unchanged.
		            Calendar cal = Calendar.getInstance(); 
		            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		            mUpdatedate = df.format(cal.getTime()); 
		            mDetailUpdatedate.setText(mUpdatedate);
			        
		            mDetailCreatedate.setText(c.getString(
			            	  c.getColumnIndexOrThrow(mDBengine.CREATE_DATE)));
		            mDeletelock = c.getString(
			            	  c.getColumnIndexOrThrow(mDBengine.LOCK));
		            // Any stored value other than "1" counts as unlocked and is normalised to "0",
		            // so later checks compare against "0" or "1".
		            if (mDeletelock.equals("1"))
		               mDeleteBox.setChecked(true);
		            else {
		               mDeleteBox.setChecked(false);
		               mDeletelock = "0";
		            }
		            mStar = c.getString(
		            		  c.getColumnIndexOrThrow(mDBengine.STAR));
			        if (mStar.equals("1"))
			        	mStarBox.setChecked(true);
			        else {
			        	mStarBox.setChecked(false);
			        	mStar = "0";
			        }
			   } // end else	        
			} // end if
			
			else if (mSource.equals("List")) {	
				// Loads the record the same way as the Main edit branch, except that the text body
				// also comes from the record.
				mDBengine.open();
	            mDBRecNumber = Long.valueOf(details.getString("recnum"));
		        Cursor c = mDBengine.getFolder(mDBRecNumber);
		        mDBengine.close();
		        
		        startManagingCursor(c);
	        	   mDetailTitle.setText(c.getString(
			            c.getColumnIndexOrThrow(mDBengine.FOLDER_TITLE)));
			       mDetailKeyhint.setText(c.getString(
			            c.getColumnIndexOrThrow(mDBengine.KEY_HINT)));
			       mDetailTextbox.setText(c.getString(
				            c.getColumnIndexOrThrow(mDBengine.TEXTBOX)));
			        	   
		            Calendar cal = Calendar.getInstance(); 
		            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		            mUpdatedate = df.format(cal.getTime()); 
		            mDetailUpdatedate.setText(mUpdatedate);
			        
		            mDetailCreatedate.setText(c.getString(
			            	  c.getColumnIndexOrThrow(mDBengine.CREATE_DATE)));
		            mDeletelock = c.getString(
			            	  c.getColumnIndexOrThrow(mDBengine.LOCK));
		            if (mDeletelock.equals("1"))
		               mDeleteBox.setChecked(true);
		            else {
		               mDeleteBox.setChecked(false);
		               mDeletelock = "0";
		            }
		            mStar = c.getString(
		            		  c.getColumnIndexOrThrow(mDBengine.STAR));
			        if (mStar.equals("1"))
			        	mStarBox.setChecked(true);
			        else {
			        	mStarBox.setChecked(false);
			        	mStar = "0";
			        }	   
			} // end else if		
		} // end if details
	    
		// Listener for the delete confirmation checkbox
	 	   mDeleteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	           // The listeners are attached after the setChecked calls above, so those calls do
	           // not fire them; that is why each branch sets mDeletelock itself. After this point,
	           // each tap stores "1" when the box is checked and "0" when it is cleared.
	           @Override
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	   if (buttonView.isChecked()) {
	        		   mDeletelock = "1";
	        	   }
	               else {      	   	
	            	  mDeletelock = "0";
	               } // end else
	           } // end onchecked
	       }); // end oncheckedchangelistener

	     // Listener for the star confirmation checkbox
  	 	   mStarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	           // Follows the same rule for the star flag.
	           @Override
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	   if (buttonView.isChecked()) {
	        		   mStar = "1";
	        	   }
	               else {      	   	
	            	  mStar = "0";
	               } // end else
	           } // end onchecked
	       }); // end oncheckedchangelistener
	       	    		
				
		
	}  // end onCreate



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from the resource file
		MenuInflater inflater = getMenuInflater();
		// Loads the save, delete and close items that onOptionsItemSelected handles.
		inflater.inflate(R.menu.detail, menu);

		return true;
	}   // end onCreateOptionsMenu


	//---called when an item in the ActionBar is selected---  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		SharedPreferences prefsU;
		String mVerbiage, mTimeStamp;
	    String mEvent, mRemoteLog;
		
		switch (item.getItemId()) {

        case R.id.menu_detail_update:    // Handle menu save
		
		    SharedPreferences.Editor mEditorU;
		
	        	 // ClearFlag is only put into the editor here. It reaches storage with whichever
	        	 // RemoteLog commit runs below, and each insert or update result reaches one.
	        	 prefsU = getSharedPreferences("sharedStorage",MODE_PRIVATE);
		    	 mEditorU = prefsU.edit();
		    	 mEditorU.putString("ClearFlag", "1");
		    	  	
	             if (mDBRecNumber == 0) { 
	            	 
	            	mTitle = mDetailTitle.getText().toString(); 
	            	mKeyhint = mDetailKeyhint.getText().toString(); 
	    			mText = mDetailTextbox.getText().toString(); 
	    			mUpdatedate = mDetailUpdatedate.getText().toString(); 
	    			mCreatedate = mDetailCreatedate.getText().toString(); 
	    			
	                // An empty title is stored as "~no title~", so the stored title is not empty.
	                if (mDetailTitle.length()==0) {
	                	mTitle = "~no title~";
	                }
	
	        	 	mDBengine.open();
	        	 	// Stays -1 if newFolder throws, so the failure is reported as an insert error.
	        	 	long mRec = -1;
	        	 	try {
	        	 		mRec = mDBengine.newFolder(mTitle, mKeyhint, mText, mCreatedate, mUpdatedate, mDeletelock, mStar);
	        	 	}
	        	 	catch (Exception e) {
	        	 		e.printStackTrace();
	        	 	}
	        	 	mDBengine.close();
	        	 	
	        	 	// mRec holds the new num on success, -1 on an insert error or exception, and
	        	 	// -2 when five folders already exist, so exactly one of the three blocks below
	        	 	// runs.
	        	 	if (mRec >= 0) {
	             	  mVerbiage = "New folder is stored in the database."; 
	             	  Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
	             	 	     		  	     	  	
	        		  String mRemoteLog1 = prefsU.getString("RemoteLog",""); 	
	        		     
	                  // Update the activity log, first item anchored to bottom w/ timestamp
	                  mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
	                  // hh is the 12-hour hour field, so each log line carries the clock time
	                  // only, with no AM/PM and no day.
	                  mEvent = "New folder is inserted into database.";
	                  // New entries go first. An empty log becomes just the new line; otherwise
	                  // the result is the new line, a newline, then the old log, so a log "A"
	                  // becomes "T  E\nA".
	                  if ( mRemoteLog1.length() == 0) { 
	                	  mRemoteLog1 = mTimeStamp+"  "+mEvent;
	                  }
	                  else {
	                	  mRemoteLog1 = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog1;
	                  }
	                  mEditorU.putString("RemoteLog",mRemoteLog1);
	                  mEditorU.commit();
	        	 	}

	        		 if (mRec == -1) {
		                  mVerbiage = "* Sorry, an unspecified database insertion error."; 
		                  Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
		                                  
		                 // Update the activity log, first item anchored to bottom w/ timestamp
		                 String mRemoteLog2 = prefsU.getString("RemoteLog","");
		                 mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
		                 mEvent = "* An unspecified insert error occurred.";
		                 if ( mRemoteLog2.length() == 0) { 
		                	  mRemoteLog2 = mTimeStamp+"  "+mEvent;
		                 }
		                 else {
		                	  mRemoteLog2 = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog2;
		                 } 
		                 mEditorU.putString("RemoteLog",mRemoteLog2);
		                 mEditorU.commit();   		                 
	        		 } 
	        		 
	        		 // This message matches the DBengine check, which refuses the insert when five
	        		 // rows already exist.
	        		 if (mRec == -2) {
		                  mVerbiage = "* Sorry, maximum 5 folders in free version of app."; 
		                  Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
		                                  
		                 // Update the activity log, first item anchored to bottom w/ timestamp
		                 String mRemoteLog3 = prefsU.getString("RemoteLog","");
		                 mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
		                 mEvent = "* Upgrade to cryptxphile for >5 folders.";
		                 if ( mRemoteLog3.length() == 0) { 
		                	  mRemoteLog3 = mTimeStamp+"  "+mEvent;
		                 }
		                 else {
		                	  mRemoteLog3 = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog3;
		                 } 
		                 mEditorU.putString("RemoteLog",mRemoteLog3);
		                 mEditorU.commit();   		                 
	        		 } 

				  // The activity finishes whatever the outcome, so a refused or failed insert
				  // discards the entered text.
				  this.finish();  
	        	
	             } 

	             else { // old note write back (edit mode) 
	            	 
	            	// Edit mode reads the same views as insert mode and writes every column back
	            	// to the row mDBRecNumber.
	            	mKeyhint = mDetailKeyhint.getText().toString(); 
	            	mTitle = mDetailTitle.getText().toString();
	                if (mDetailTitle.length()==0) {
	                	mTitle = "~no title~";
	                }
	            	mUpdatedate = mDetailUpdatedate.getText().toString(); 
	            	mCreatedate = mDetailCreatedate.getText().toString(); 
	    			mText = mDetailTextbox.getText().toString(); 
	    			 
	            	 // mStatus stays false if updateFolder throws, so an exception is reported the
	            	 // same way as an update that matched no row.
	            	 Boolean mStatus = false;
     	 	         mDBengine.open();
     	 	         try {
     	 	        	mStatus = mDBengine.updateFolder(mDBRecNumber, mTitle, mKeyhint, mText, 
     	 	        			                mCreatedate, mUpdatedate, mDeletelock, mStar);
     	 	         }
     	 	         catch (Exception e) {
     	 	        	e.printStackTrace();
     	 	         }

     	 	         mDBengine.close();
     	 	         
     	        	 if (mStatus) {
                    
                       // Update the activity log, first item anchored to bottom w/ timestamp
                      String mRemoteLog1 = prefsU.getString("RemoteLog","");
                    	
                      mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
                      mEvent = "A folder is updated in the database.";
                      if ( mRemoteLog1.length() == 0) { 
                    	 mRemoteLog1 = mTimeStamp+"  "+mEvent;
                      }
                      else {
                    	 mRemoteLog1 = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog1;
                      }
                      mEditorU.putString("RemoteLog",mRemoteLog1);
                      mEditorU.commit();
                    
                    	  mVerbiage = "Folder is replaced in the database."; 
	                      Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();                     
     	            }	 
                    
     	     	          
     	            else {
                        // Update the activity log, first item anchored to bottom w/ timestamp
                       String mRemoteLog2 = prefsU.getString("RemoteLog","");
                       mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
                       mEvent = "* An unspecified update error occurred.";
                       if ( mRemoteLog2.length() == 0) { 
                    	 mRemoteLog2 = mTimeStamp+"  "+mEvent;
                       }
                       else {
                    	 mRemoteLog2 = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog2;
                       }  
                       mEditorU.putString("RemoteLog",mRemoteLog2);
                       mEditorU.commit();
	 
	                   mVerbiage = "* Sorry, an unspecified database update error."; 
	                   Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show(); 
     	            }

     	         // The activity finishes after both success and failure, as in insert mode.
     	         this.finish(); 
	                

	             } // end of else (edit mode)
	             
	            return true;
	            
	  case R.id.menu_detail_delete:
		  
  
  		    // Only an unlocked record may be deleted. With "1" the activity stays open with a
  		    // toast, so the user can clear the box.
  		    if (mDeletelock.equals("0")) {
  		  		
  		    	SharedPreferences prefs = getSharedPreferences("sharedStorage",MODE_PRIVATE);
  		    	SharedPreferences.Editor mEditor = prefs.edit();
          	
		    	// ClearFlag is committed before the branch, so it is set even when a new, unsaved
		    	// folder is simply dropped.
		    	mEditor.putString("ClearFlag", "1");
			    mEditor.commit();
  			
			    // A new folder has no row yet, so nothing is deleted and the screen closes.
			    if (mDBRecNumber == 0)  {	    	
	            	  mVerbiage = "New folder is ignored.";
	                  Toast.makeText(this, mVerbiage, Toast.LENGTH_LONG).show();
	                  this.finish();
			    }
			    else { 

			    	// mStatus is false if deleteFolder throws or no row had that num; both cases
			    	// give the delete error message.
			    	Boolean mStatus = false;
		            
		            mDBengine.open();
		            try {
		                mStatus = mDBengine.deleteFolder(mDBRecNumber);
		            }
		            catch (Exception e) {
		    		    e.printStackTrace();
		            }
		            mDBengine.close();
		            
               if (mStatus) {
            	  
                // Update the activity log, first item anchored to bottom w/ timestamp
                prefs = getSharedPreferences("sharedStorage",MODE_PRIVATE);
                // A fresh editor is made here, because the earlier one was already committed with
                // ClearFlag.
                mEditor = prefs.edit();
              	
              	mRemoteLog = prefs.getString("RemoteLog","");
              	
              	mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
                mEvent = "A folder is deleted from the database.";
                if ( mRemoteLog.length() == 0) { 
                	mRemoteLog = mTimeStamp+"  "+mEvent;
                }
                else {
              	   mRemoteLog = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog;
                }
                mEditor.putString("RemoteLog", mRemoteLog);
                mEditor.commit();
              	
              	  mVerbiage = "Folder is deleted from the database."; 
	              Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
	              
               }	               
     	            
               else {
                  // Update the activity log, first item anchored to bottom w/ timestamp
                  prefs = getSharedPreferences("sharedStorage",MODE_PRIVATE);
                  mEditor = prefs.edit();
              	
                  mRemoteLog = prefs.getString("RemoteLog","");
              	
                  mTimeStamp = (String) DateFormat.format("hh:mm:ss", new java.util.Date());
                  mEvent = "* An unspecified delete error occurred.";
                  if ( mRemoteLog.length() == 0) { 
                    mRemoteLog = mTimeStamp+"  "+mEvent;
                  }
                  else {
                	mRemoteLog = mTimeStamp+"  "+mEvent+"\n"+mRemoteLog;
                  }
                  mEditor.putString("RemoteLog", mRemoteLog);
                  mEditor.commit();
               
	              mVerbiage = "* Sorry, an unspecified database delete error."; 
	              Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();  
               }
               
               this.finish();
           	  
  		    }
	             
  		    } // end if (mDeletelock
  		    
  		    else {   	
	    		mVerbiage = "* Folder is deleted-protected. Clear checkbox to continue.";
	    	   	Toast.makeText(this, mVerbiage, Toast.LENGTH_LONG).show();   		      
	    	}

  		    return true;

  		    
	  case R.id.menu_detail_close:
		  
            this.finish();
	   	    return true;

		  
	  default:
            
            // Any other item goes to the base Activity handling.
            return super.onOptionsItemSelected(item);
            
		} // end switch
		
	} // end onOptionsItemSelected




}  // end class
