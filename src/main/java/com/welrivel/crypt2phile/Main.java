package com.welrivel.crypt2phile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** The first activity called whenever the Crypt2phile app starts.
 * It encrypts and decrypts the Textbox with password based AES
 * and hands folders over to a database for permanent storage.
 * Make sure to use a very difficult password for maximum security.
 **/

public class Main extends Activity {

		// This embedded key (size 16 bytes) is used by all copies of this
		// app and it is potentially available to Brute Force or Dictionary
		// attacks. The user's crypt key overwrites its leading bytes.
		// Encrypt and decrypt must use the same value.

	    private static String DEFAULT_AES_KEY_V1 = "><][}{(!*@&#^$)%";
	    private Button mEncrypt_button, mDecrypt_button;
	    private CheckBox mKeyHiddenFlag;
	    private boolean mKeyHide = false;
	    private EditText mTextBox, mKeyBox;
	    private TextView mCharCount, mAppEvents;
	    private long mDBRecNumber = 0;
	    private final String CRYPTIT_INT_FILE = "crypt2phile.txt";
	    private final String CRYPTIT_EXT_FILE = "crypt2phileSD.txt";
	    private DBengine mDBengine;
	    private String mApp_Events = "";
        private String mEncryptedStr, mDecryptedStr;
        private final char[] SHIFTTAB = { '\u252A', '\u2529', 																		// 0,1
	    								  '\u2526', '\u2524', 																		// 2,3
                                          '\u2565', '\u2568', '\u256B', '\u2527' };												// 4,5,6,7
        private final char[] UNICODETAB = { '\u252C', '\u252D', '\u252E', '\u252F', '\u2540', '\u2541',							// 0,1,2,3,4,5
	    									'\u2542', '\u2543', '\u2534', '\u2535', '\u2536', '\u2537', '\u2544',					// 6,7,8,9,10,11,12
	    									'\u2545', '\u2546', '\u2547', '\u2538', '\u2539', '\u253A', '\u253B', '\u253C',			// 13,14,15,16,17,18,19,20
	    									'\u253D', '\u253E', '\u253F', '\u2530', '\u2531', '\u2532', '\u2533', '\u2548',			// 21,22,23,24,25,26,27,28
	    									'\u2549', '\u254A', '\u254B' };														// 29,30,31
        private final byte[] RECURSIVEFLAG = { (byte) 0xe2, (byte) 0x94, (byte) 0xa1 };
	    private final char[] BOXDRAWHALFS = { '*',')','&','$','e','h','k','\'',',','-','.','/','@','A','B','C',						// ~	0-15
	    									  '4','5','6','7','D','E','F','G','8','9',':',';','<','=','>','?',						// ~	16-31
	    									  '0','1','2','3','H','I','J','K' };													// ~	32-39
	    private final char CHARCOUNTMODFLAG = '\u2522';
	    private final char[] CHARCOUNTMODTAB = { '\u2550', '\u2551', '\u2552', '\u2553', '\u2554', '\u2555',						// 0,1,2,3,4,5
	    										 '\u2556', '\u2557', '\u2558', '\u2559' };										// 6,7,8,9
	    private int mEncryptStatus = 0;
	    private int mDecryptStatus = 0;
	    boolean mPercentPairMsgFlag = false;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	        registerForContextMenu(findViewById(R.id.textBox));

			// Open and close the SQLite database once so it is ready for the folders.
	        mDBengine = new DBengine(this);
	        mDBengine.open();
	        mDBengine.close();

	        mEncrypt_button = (Button) findViewById(R.id.encrypt_button);
	        mDecrypt_button = (Button) findViewById(R.id.decrypt_button);
			mTextBox        = (EditText) findViewById(R.id.textBox);
			mKeyBox         = (EditText) findViewById(R.id.keyBox);
			mCharCount      = (TextView) findViewById(R.id.textBoxcharcount);
			mAppEvents      = (TextView) findViewById(R.id.eventBox);
			mKeyHiddenFlag  = (CheckBox) findViewById(R.id.hidekey);

			// This is supposed to prevent the soft keyboard from automatically
			// popping up when this screen loads.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Reset the flags that other activities pass back through shared preferences.
			SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
			SharedPreferences.Editor mEditor = prefs.edit();
			// onResume acts on ClearFlag "1", a non-empty RemoteLog and a non-empty ListRecNo.
			// Resetting them here keeps values left from a previous run from firing at start.
			mEditor.putString("ClearFlag", "0");
			mEditor.putString("RemoteLog", "");
			mEditor.putString("ListRecNo", "");
			String mst = prefs.getString("SortType","");
			// SortType defaults to "0" only when unset, so a stored choice is kept.
			if (mst.length() == 0) {
		        mEditor.putString("SortType", "0");
			}
			mEditor.commit();

			// Establish state for hide/show key checkbox.
			String mH = prefs.getString("HideKey","");
			if (mH.equals("1")) {
				mKeyHiddenFlag.setChecked(true);
				mKeyHide = true;
		        mKeyBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else {
				mKeyHiddenFlag.setChecked(false);
				mKeyHide = false;
		        mKeyBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}

			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			// The screen height is split into ninths and the Textbox gets four of them. For
			// example, 800 px gives 88 * 4 = 352 px.
			int mSeg = height/9;
			LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								mSeg*4);
			mTextBox.setLayoutParams(lpb);
			LinearLayout llo = (LinearLayout)findViewById(R.id.layout);
			llo.requestLayout(); 

			// Listen for textbox character entry AND fire the character count function.
	        mTextBox.addTextChangedListener(new TextWatcher() {  
	    		public void onTextChanged(CharSequence s, int start, int before, int count) {  
	    			int mCc = mTextBox.length();  
	    			mCharCount.setText(Integer.toString(mCc));
	    		}  
	    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			}  
	    		public void afterTextChanged(Editable editable) { 				}  
	    	}); 

	        appendEventLog("Welcome. Your AES+ app is ready.");
	        appendEventLog("Repeat encrypt with different crypt keys!");
	        appendEventLog("Share text or save it in the database.");
	        appendEventLog("Max 5 folders with this free version!");

	        // Load the text when 'Share' (or send) is invoked by another app.
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			String action = intent.getAction();
			// Shared text replaces the Textbox and clears the key.
			if (Intent.ACTION_SEND.equals(action) && extras != null) {
				mTextBox.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				mKeyBox.setText("");
				appendEventLog("Data delivered by another Android app.");
			}

			// The choice is stored as "HideKey", which onCreate reads to restore the same state
			// next start.
			mKeyHiddenFlag.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.isChecked()) {
				        mKeyBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				        mKeyHide = true;
						SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
						SharedPreferences.Editor mEditor = prefs.edit();
						mEditor.putString("HideKey", "1");
						mEditor.commit();
				        appendEventLog("App maintains an invisible crypt key.");
				    } else {
				        mKeyBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				        mKeyHide = false;
						SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
						SharedPreferences.Editor mEditor = prefs.edit();
						mEditor.putString("HideKey", "0");
						mEditor.commit();
				        appendEventLog("App maintains a visible crypt key.");
				    }
				}
			});
		
	    	
        mEncrypt_button.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {

			// Start the Encrypt-Engine on a separate thread and set a status code in the engine.
			Thread encryptThread = new Thread (new Runnable() {
				public void run() {
					try {
						encryptEngine();
					} catch (Exception e) {
						// These status codes are shared with the posted handler: 0 success, 1
						// empty Textbox, 2 illegal key chars, 3 bad data, 4 exception.
						mEncryptStatus = 4;
						Log.e("Encrypt error exception", e.getLocalizedMessage());
					}

					// Once the Encrypt-Engine has completed, and before it is terminated,
			        // post an EventLog update to the main thread.
				        	mTextBox.post(new Runnable() {
						public void run() {
							if (mEncryptStatus == 0) {
								mTextBox.setText(mEncryptedStr);
								int mCc = mTextBox.length();
								mCharCount.setText(Integer.toString(mCc));
						        appendEventLog("Encryption has completed successfully.");
						        appendEventLog("Encrypt again or save/share your data.");        
						        appendEventLog("Do NOT modify encrypted data!");
							}
							else if (mEncryptStatus ==1) {
		        		        appendEventLog("* Encryption failed. Textbox is empty.");
							}
							else if (mEncryptStatus ==2) {
		        		        appendEventLog("* Encryption failed. Illegal key chars.");
							}
							else if (mEncryptStatus ==3) {
		        		        appendEventLog("* Encryption failed. Illegal data found.");
							}
							else if (mEncryptStatus ==4) {
		        		        appendEventLog("* Encryption failed. Encrypt exception.");
							}
						}
					});
				}
			});
			encryptThread.start();
	        appendEventLog("Encryption has started....");

        }
        });

    	
	mDecrypt_button.setOnClickListener(new OnClickListener() {
	public void onClick(View v) {

			// Start the Decrypt-Engine on a separate thread and set a status code in the engine.
			Thread decryptThread = new Thread (new Runnable() {
			public void run() {
				try {
					decryptEngine();
				} catch (Exception e) {
					// Any exception during decryption is shown to the user as a wrong crypt key.
					mDecryptStatus = 4;
					Log.e("Decrypt error exception", e.getLocalizedMessage());
				}

				// Once the Decrypt-Engine has completed and before it is terminated,
		        // post an EventLog update to the main thread.
				mTextBox.post(new Runnable() {
					public void run() {
						if (mDecryptStatus == 0) {
							mTextBox.setText(mDecryptedStr);
					        int mCc = mTextBox.length();  
					        mCharCount.setText(Integer.toString(mCc));
					        appendEventLog("Decryption has completed successfully.");
						}
						else if (mDecryptStatus ==1) {
		        	        appendEventLog("* Decryption failed. Textbox is empty.");
						}
						else if (mDecryptStatus ==2) {
		        	        appendEventLog("* Decryption failed. Illegal key chars.");
						}
						else if (mDecryptStatus ==3 && mPercentPairMsgFlag) {
		        	        // Appended last line first so the hint reads top down above the
		        	        // failure line.
		        	        appendEventLog("* all segment '% pairs' present?)");
		        	        appendEventLog("* (If pasted from a Text Message, are ");
		        	        appendEventLog("* Decoding failed. Data is corrupted.");
						}
						else if (mDecryptStatus ==3 && !mPercentPairMsgFlag) {
		        	        appendEventLog("* Decoding failed. Data is corrupted.");
						}
						else if (mDecryptStatus ==4) {
		        	        appendEventLog("* Decryption failed. Wrong crypt key.");
						}
					}
				});
			}
        });
        		decryptThread.start();
	        	appendEventLog("Decryption has started....");

	}
	});


	        // ************************* Begin Legacy File Conversion Section *****************************

	        // Load the old internal legacy file, if present, and store its data
	        // as a new folder in the database.

	    	  String mLegData = readLegacyFile(CRYPTIT_INT_FILE, 0);
	    	  if (mLegData.length() > 0) {
	    		  saveLegacyData(CRYPTIT_INT_FILE, mLegData, 0);
	    	  }

	        // Same for the old SD card legacy file, when external storage is mounted.

	    	  mLegData = readLegacyFile(CRYPTIT_EXT_FILE, 1);
	    	  if (mLegData.length() > 0) {
	    		  saveLegacyData(CRYPTIT_EXT_FILE, mLegData, 1);
	    	  }


	        // ************************* End Legacy File Conversion Section ****************************
	    }


	    @Override
	    protected void onResume() {
	        super.onResume();

			// A hidden key is wiped every time the screen comes back.
			if (mKeyHide) {
	        	mKeyBox.setText("");
	        }


			SharedPreferences prefs = getSharedPreferences("sharedStorage", MODE_PRIVATE);
			
			// Does another activity want this activity to wipe the Textbox and reset?
			String mClsFlg = prefs.getString("ClearFlag","");
			if (mClsFlg.equals("1")) {
		        mTextBox.setText("");
		        mKeyBox.setText("");
		        mCharCount.setText(Integer.toString(0));
		        mDBRecNumber = 0;
				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putString("ClearFlag", "0");
		        mEditor.commit();
			}

			// Does another activity want this activity to view a log string from Detail?
			String mRemLog = prefs.getString("RemoteLog","");
			if (mRemLog.length() != 0) {
		        appendEventLogRemote(mRemLog);
				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putString("RemoteLog", "");
		        mEditor.commit();
			}

			// Fetch the Record Number selected in the List screen, and then use it as an index to fill the Textbox
	        // with data in the selected record/folder. Also inform the user if Key Hints are stored with the data.
			// String with zero length means 'List' was NOT selected by the user, there is no valid Record Number.
	        String mListRecNumber = prefs.getString("ListRecNo","");
	        // An empty value means no folder was picked. The value is cleared after use so the
	        // folder loads only once.
	        if (mListRecNumber.length() != 0 ) {
	                mDBRecNumber = Integer.parseInt(mListRecNumber);
			        mDBengine.open();
			        Cursor c = mDBengine.getFolder(mDBRecNumber);
			        mDBengine.close();
			        startManagingCursor(c);
    		        String mText = c.getString(c.getColumnIndexOrThrow("textdata"));
                    mTextBox.setText(mText);
                    String mKeyHint = c.getString(c.getColumnIndexOrThrow("hint"));
                    mKeyBox.setText("");
		            SharedPreferences.Editor mEditor = prefs.edit();
		            mEditor.putString("ListRecNo", "");
		            mEditor.commit();
		            if (mKeyHint.length() !=0) {
				        Toast.makeText(this, "Key Hints:    "+ mKeyHint, Toast.LENGTH_LONG).show();
	                }
			}
	    }

	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_retrieve:
	        // Run List Activity, a folder selection utility.
			mDBRecNumber = 0;
	        mTextBox.setText("");
	        mKeyBox.setText("");
	        mCharCount.setText(Integer.toString(0));
			Intent launchList = new Intent(Main.this, List.class);
			launchList.putExtra("Source", "Main");
			startActivity(launchList);
			return true;

		case R.id.menu_save:
			// Start Detail Activity and include current Record Number value in 'Extras'.
	        String mTextBoxstr = mTextBox.getText().toString();
			Intent launchDetail = new Intent(Main.this, Detail.class);
			launchDetail.putExtra("Source", "Main");
			// A value of 0 means the Textbox is not tied to a stored folder.
			launchDetail.putExtra("recnum", Long.toString(mDBRecNumber));
			launchDetail.putExtra("textbox", mTextBoxstr);
			startActivity(launchDetail);
			return true;
		
		case R.id.menu_share:
		    // Let the user send the textbox string to another app.
	        Intent sendIntentS = new Intent(Intent.ACTION_SEND);
	        String mTextBoxstrS = mTextBox.getText().toString();
			sendIntentS.putExtra(Intent.EXTRA_TEXT, mTextBoxstrS);
			sendIntentS.putExtra(Intent.EXTRA_SUBJECT, "CryptxHD");
			sendIntentS.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sendIntentS.setType("text/plain");
			startActivity(Intent.createChooser(sendIntentS, "Forward encrypted text to:"));
	        // Appended last line first so the message reads top down in the log.
	        appendEventLog(" decrypted by any AES+ app.");
	        appendEventLog(" at destination, but they can still be");        
	        appendEventLog("Encrypted text may display as '% pairs'");
			return true;
			
		case R.id.menu_copy:
			// Backup textbox to the system clipboard.
			ClipboardManager clipboardC = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboardC.setText(mTextBox.getText());
	        appendEventLog("Clipboard is loaded with Textbox.");
			return true;
	         
		case R.id.menu_paste:
			// Fetch the clipboard and set Textbox       	
			ClipboardManager clipboardP = 
			(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if (clipboardP.hasText()) {
				mTextBox.setText(clipboardP.getText());
			}
			else {
				mTextBox.setText("");
			}
	        appendEventLog("Textbox is loaded with Clipboard.");
			return true;

		case R.id.menu_flush:
			// Decrypted (or any) data stays in the system's Clipboard, where it is
			// available to Paste operations in other apps. This block erases it.
			ClipboardManager clipboardF = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboardF.setText("");
	        appendEventLog("The system's Clipboard is erased.");
			return true;

		case R.id.menu_clear:
			// Reset all data fields on-screen in this activity.
	        mTextBox.setText("");
	        mKeyBox.setText("");
	        mCharCount.setText(Integer.toString(0));
	        mDBRecNumber = 0;
	        appendEventLog("All fields on screen have been reset.");
			return true;
		
		case R.id.menu_help:
	        appendEventLog("The Help screen has been displayed.");
			// Run Help Activity.
			Intent launchHelp = new Intent(Main.this, Help.class);		
			startActivity(launchHelp);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	    @Override	
	    public void onCreateContextMenu (ContextMenu menu, View v, 
	                            ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);
	        MenuInflater mi = getMenuInflater();
	        mi.inflate (R.menu.lp_main, menu);
	    }

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		switch (item.getItemId()) {

		case R.id.lp_help:
	        appendEventLog("The Help screen has been displayed.");
			Intent launchHelp = new Intent(Main.this, Help.class);		
			startActivity(launchHelp);
			return true;

		case R.id.lp_clear_textbox:
			// Reset all data fields on-screen in this activity.
	        appendEventLog("All fields on screen have been reset.");
	        mTextBox.setText("");
	        mKeyBox.setText("");
	        mCharCount.setText(Integer.toString(0));
	        mDBRecNumber = 0;
	        return true;

		case R.id.lp_char_count:
			// Convert Textbox integer to a String and notify the user how many chars it has
			// via a Toast (float event).
	        appendEventLog("Textbox character count displayed.");
	        int mCc = mTextBox.length();  
	        String mCount = Integer.toString(mCc);
	        String mDisplayCount = "Number of characters in Textbox: "+mCount;
	        Toast.makeText(this, mDisplayCount, Toast.LENGTH_SHORT).show();
	        return true;

		}
		return super.onContextItemSelected(item);
	}

	
    private void encryptEngine() throws Exception {    	

        // Reset on every run so a code from an earlier failure is not reported again.
        mEncryptStatus = 0;
        byte[] mBytesToEncrypt;
        String mStrToEncrypt, mKey;
        mStrToEncrypt = mTextBox.getText().toString();
		if (mStrToEncrypt.length() == 0) {
			mEncryptStatus = 1;
		}
		else {
			mKey = mKeyBox.getText().toString();
		
			// Verify every char code in key is ASCII (32 to 126) only
			// (no Unicode permitted in AES+ encryption processing)
			boolean mKeyOKflag = checkKey(mKey);
			if (!mKeyOKflag) {
	        	mEncryptStatus = 2;
	        }
	        else {
	        	boolean mRecursive = true;
	        	if (mStrToEncrypt.length() > 8) {
	        		// Text that already starts with 8 box-drawing chars is cipher text;
	        		// decode it and mark it so it is encrypted again as raw bytes.
	    			for (int i = 0; i < 8; i++) {
	    				char mChar;
	    				mChar = mStrToEncrypt.charAt(i);
	    				// If any of the first 8 chars lies outside 9472 to 9580, the text is
	    				// plain. Texts of 8 chars or fewer are always encrypted as plain bytes.
	    				if (mChar <= 9471|| mChar >= 9581) {
	        	        	mRecursive = false;
	    				}
	    			}
	    			if (mRecursive) {
	            		mBytesToEncrypt = decodeCipherText(mStrToEncrypt);
	            		// An empty result means the text looked like cipher text but did not
	            		// decode. Status 3 is reported and nothing is encrypted.
	            		if (mBytesToEncrypt.length == 0) {
	    	    	        mEncryptStatus = 3;
	    	    	        return;
	            		}
	            		// The three flag bytes go in front of the decoded cipher bytes. On
	            		// decryption they are stripped and the rest is re-encoded as cipher text,
	            		// which is then decrypted again with the earlier key.
	            		byte[] mTemp = new byte[mBytesToEncrypt.length + 3];
	            		for (int i = 0; i < mBytesToEncrypt.length; i++) {
	            			mTemp[i+3] = mBytesToEncrypt[i];
	            		}
	            		mTemp[0] = RECURSIVEFLAG[0];
	            		mTemp[1] = RECURSIVEFLAG[1];
	            		mTemp[2] = RECURSIVEFLAG[2];
	            		mBytesToEncrypt = mTemp;
	    			}
	    	        else {
		                mBytesToEncrypt = mStrToEncrypt.getBytes();
	            	}
	        	}

	        	else {
	                mBytesToEncrypt = mStrToEncrypt.getBytes();
	    	    }

	    	    // UTF-8 coding is employed for the 'key', even though it is
	    	    // reduced to basic ASCII already.
	    		
    			// The user's key overwrites the leading chars of the 16 char default key string,
                // and the same is done in decryption.
    		    int mKeyLength = mKey.length();
    	        byte[] mKeyBytes  = mKey.getBytes("UTF-8");
	    	    byte[] mAESKeyRaw = DEFAULT_AES_KEY_V1.getBytes("UTF-8");
	    	    for (int i = 0; i < mKeyLength; i++) {
	    	    	mAESKeyRaw[i] = mKeyBytes[i];
	    	    }

	    	    // Six salt bytes and 5 iterations. decryptEngine uses the same count with the
	    	    // stored salt, so changing either value makes existing cipher text undecryptable.
	    	    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");  
	    	    byte[] randomSalt = new byte[6];  
	    	    random.nextBytes(randomSalt);  
	    	    String keyStr = new String(mAESKeyRaw);
	    	    PBEKeySpec pbeKeySpec = new PBEKeySpec(keyStr.toCharArray(), randomSalt, 5);
	    	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHAAnd128BitAES-CBC-BC");  
	    	    SecretKey secKey = factory.generateSecret(pbeKeySpec);  
	    	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");  
	    	    cipher.init(Cipher.ENCRYPT_MODE, secKey);  
	    	    byte[] mBytesToEncode  = cipher.doFinal(mBytesToEncrypt);
			
				// Put the sixth salt byte in front of the cipher bytes and the other five after them,
				// then convert the bytes to a Symbol style representation for storage and email use
				int mBytesToEncodeLen = mBytesToEncode.length;	
				// The layout is salt[5], then the cipher bytes, then salt[0] to salt[4]. With 32
				// cipher bytes the array holds 38 bytes: salt[5] at 0, cipher at 1 to 32, salt[0]
				// to salt[4] at 33 to 37. decryptEngine reads the salt back from these same
				// positions.
				byte[] mNewBytesToEncode = new byte[mBytesToEncodeLen+6];  
				for (int i = 1; i < mBytesToEncodeLen+1; i++) {  
					mNewBytesToEncode[i] = mBytesToEncode[i-1];  
				}  
	
				mNewBytesToEncode[mBytesToEncodeLen+1] = randomSalt[0];
				mNewBytesToEncode[mBytesToEncodeLen+2] = randomSalt[1];
				mNewBytesToEncode[mBytesToEncodeLen+3] = randomSalt[2];
				mNewBytesToEncode[mBytesToEncodeLen+4] = randomSalt[3];
				mNewBytesToEncode[mBytesToEncodeLen+5] = randomSalt[4];
				mNewBytesToEncode[0]     = randomSalt[5];  		
   	    	    mEncryptedStr = encodeCipherText(mNewBytesToEncode);
	    	}
		}
    }


    private void decryptEngine()  throws Exception {    	
		
		String  mStrToDecrypt, mKey;
		byte[] mDecodedBytes;

		mDecryptStatus = 0;
        mStrToDecrypt = mTextBox.getText().toString();
		if (mStrToDecrypt.length() == 0) {
			mDecryptStatus = 1;
		}
		else if (mStrToDecrypt.length() == 1 || mStrToDecrypt.length() == 2) {
			mDecryptStatus = 3;
		}
		else {
			mKey = mKeyBox.getText().toString();
		
			// Verify every char code in key is ASCII (32 to 126) only
			// (no Unicode permitted in AES+ decryption processing)
			boolean mKeyOKflag = checkKey(mKey);
			if (!mKeyOKflag) {
				mDecryptStatus = 2;
			}
			else {
        		mDecodedBytes = decodeCipherText(mStrToDecrypt);
           		if (mDecodedBytes.length == 0) {
       	    	    mDecryptStatus = 3;
       	    	    return;
           		}

	    		int mDecodedBytesLen = mDecodedBytes.length;
    	    	// Drops the leading salt byte and the five trailing ones, so 38 decoded bytes
    	    	// leave 32 cipher bytes.
    	    	byte[] mNewDecodedBytes = new byte[mDecodedBytesLen-6];  
	        	for (int i = 1; i < mDecodedBytesLen-5; i++) {  
	        		mNewDecodedBytes[i-1] = mDecodedBytes[i];  
	        	}  

	        	// Fetch the salts from the end and the front of the decoded bytes
            	byte[] randomSalt = new byte[6];  
            	randomSalt[0] = mDecodedBytes[mDecodedBytesLen-5];  
            	randomSalt[1] = mDecodedBytes[mDecodedBytesLen-4];  
            	randomSalt[2] = mDecodedBytes[mDecodedBytesLen-3];  
            	randomSalt[3] = mDecodedBytes[mDecodedBytesLen-2];  
            	randomSalt[4] = mDecodedBytes[mDecodedBytesLen-1];  
            	randomSalt[5] = mDecodedBytes[0];  

            	// Build the key the same way as in encryption: the user's key
            	// overwrites the leading chars of the 16 char default key string.
	    	    int mKeyLength = mKey.length();
	    	    byte[] mKeyBytes  = mKey.getBytes("UTF-8");
	    	    byte[] mAESKeyRaw = DEFAULT_AES_KEY_V1.getBytes("UTF-8");
	    	    for (int i = 0; i < mKeyLength; i++) {
	    	    	mAESKeyRaw[i] = mKeyBytes[i];
	    	    }

	    	    String keyStr = new String(mAESKeyRaw);
	    	    PBEKeySpec pbeKeySpec = new PBEKeySpec(keyStr.toCharArray(), randomSalt, 5);
	    	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHAAnd128BitAES-CBC-BC");  
	    	    SecretKey secKey = factory.generateSecret(pbeKeySpec);  
	    	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");  
	    	    cipher.init(Cipher.DECRYPT_MODE, secKey);  
	    	    byte[] mDecryptedBytes = cipher.doFinal(mNewDecodedBytes);

	    	    // Any decrypted result that starts with these three bytes is handled as nested
	    	    // cipher text. This includes plain text whose UTF-8 bytes begin the same way.
	    	    if (mDecryptedBytes[0] == RECURSIVEFLAG[0] &&
	    	    	mDecryptedBytes[1] == RECURSIVEFLAG[1] &&
	    	        mDecryptedBytes[2] == RECURSIVEFLAG[2]) {
	    	    	byte[] mTemp = new byte[mDecryptedBytes.length-3];
	    	    	for (int i = 0; i < mDecryptedBytes.length-3; i++) {
	    	    		mTemp[i] = mDecryptedBytes[i+3];
	    	    	}
	    	    	mDecryptedStr = encodeCipherText(mTemp);
	    	    }
	    	    else {
	    	    	mDecryptedStr = new String(mDecryptedBytes, "UTF-8");
	    	    }
			}
		}
    }


    /**
     * Turns each byte into one of 32 symbol chars and, when needed, one of 8 shift chars, and
     * decodeCipherText must reverse this exactly. Byte 197 gives shift 197 / 32 = 6 and symbol 197
     * % 32 = 5, written as SHIFTTAB[6] then UNICODETAB[5]. A following byte 192 has the same shift
     * 6, so it adds only UNICODETAB[0].
     */
    private String encodeCipherText (byte[] mBytesToEncode) {

		char mUnicode;
		String mOutputStr = "";

		int mCharCount = mBytesToEncode.length;
		// 99 lies outside the shift range 0 to 7, so the first byte always writes a shift char.
		int mLastShiftIndex = 99;
		for (int i = 0; i < mCharCount; i++) {
			byte mNextByte = mBytesToEncode[i];

			// Split each byte value (0-255) into one of 32 symbol characters and
			// one of 8 shift characters; a shift character is only written when it changes.
			// The symbols are not disturbed by 'space', 'cr', 'newline' or similar
			// changes that other apps make to the text.
			int mValue = mNextByte & 0xff;
			int mUnicodeIndex = mValue % 32;
			int mShiftIndex = mValue / 32;
			mUnicode = UNICODETAB[mUnicodeIndex];

			if (mLastShiftIndex != mShiftIndex) {
				mLastShiftIndex = mShiftIndex;
				char mShift = SHIFTTAB[mShiftIndex];
				mOutputStr += mShift;
				mOutputStr += mUnicode;
			}
			else {
				mOutputStr += mUnicode;
			}
		}
		
		// Always append a character length modulus combo char
		int mCharCountMod = mOutputStr.length() % 9;
		mOutputStr += CHARCOUNTMODFLAG;
		mOutputStr += CHARCOUNTMODTAB[mCharCountMod];
		
		return mOutputStr;
    }

    
    private byte[] decodeCipherText (String mStrToDecode) {

		byte[] mByte1 = new byte[1];
		int mNum, iShiftTab = 0, iUnicodeTab = 0;
		boolean shiftFoundOnce = false, shiftFoundInLoop = false, unicodeFoundInLoop = false;
		char mChar;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// Toss any carriage returns and spaces
		String mStrToDecode0 = "";
		char[] mCharsToDecode = mStrToDecode.toCharArray();
		int mCharCount = mCharsToDecode.length;
		for (int i = 0; i < mCharCount; i++) {
			char mChar0 = mCharsToDecode[i];
			if (mChar0 != ' ' && mChar0 != '\n') {
				mStrToDecode0 += mChar0;
			}
		}

		// Analyze and then decode percent pair into a string
		String mStrToDecode1 = percentPairsCheck(mStrToDecode0);

		if (mStrToDecode1.length() != 0) {
			mCharsToDecode = mStrToDecode1.toCharArray();
			int mCharArrayLen = mCharsToDecode.length;
			// The length check is optional and runs only when the second last char is
			// CHARCOUNTMODFLAG. The body length, not counting the two trailer chars, mod 9 must
			// then equal the table index, or the data is rejected.
			char mChar1st = mCharsToDecode[mCharArrayLen-2];
			if (mChar1st == CHARCOUNTMODFLAG) {
				boolean mShouldBeAMatch = false;
				char mModChar = mCharsToDecode[mCharArrayLen-1];
				for (int i = 0; i < CHARCOUNTMODTAB.length; i++) {
					if (mModChar == CHARCOUNTMODTAB[i]) {
						mShouldBeAMatch = true;
						if ((mCharArrayLen - 2) % 9 != i) {
							return new byte[0];
						}
						// Setting 99 ends the loop, and the other table scans below stop the same
						// way.
						i = 99;
					}
				}
				if (!mShouldBeAMatch) {
					return new byte[0];
				}
				String s = "";
				for (int i = 0; i < mCharArrayLen - 2; i++) {
					s+= mCharsToDecode[i];
				}
				mCharsToDecode = s.toCharArray();
			}

			int j = 0;
			mCharCount = mCharsToDecode.length;
			for (int i = 0; i < mCharCount; i++) {
				shiftFoundInLoop = false;
				mChar = mCharsToDecode[i];
				j++;
				// A shift char only sets the current shift and writes no byte. The symbol chars
				// that follow use it until the next shift char.
				for (int indexShiftTab = 0; indexShiftTab < SHIFTTAB.length; indexShiftTab++) {
					shiftFoundInLoop = false;
					if (mChar == SHIFTTAB[indexShiftTab]) {
						iShiftTab = indexShiftTab;
						shiftFoundOnce = true;
					 	shiftFoundInLoop = true;
						indexShiftTab = 99;
					}

					// Giving user a small break on using full array
					// of shift chars in favor of one dash
					if (mChar == '\u2500') {
						iShiftTab = 3;
						shiftFoundOnce = true;
						shiftFoundInLoop = true;
						indexShiftTab = 99;
					}
				}

				// If no shift char found, look for regular unicode char
				unicodeFoundInLoop = false;
				if (!shiftFoundInLoop) {
					for (int indexUnicodeTab = 0; indexUnicodeTab < UNICODETAB.length; indexUnicodeTab++) {
						if (mChar == UNICODETAB[indexUnicodeTab]) {
							iUnicodeTab = indexUnicodeTab;
							unicodeFoundInLoop = true;
							indexUnicodeTab = 99;
						}
					}

					// Any other character means the data is not valid cipher text
					if (!unicodeFoundInLoop) {
						return new byte[0];
					}
					
					// A symbol that comes before any shift char has no shift index, so the text is
					// rejected.
					if (!shiftFoundOnce) {
						return new byte[0];
					}
					

					// Rebuild the byte value '0' to '255' from the shift and symbol indexes.
					mNum = iShiftTab * 32 + iUnicodeTab;
					byte mByte = (byte) mNum;
					mByte1[0] = mByte;
					outputStream.write(mByte1, 0, 1);
				}
			}
		}
		else {
			return new byte[0];
		}
		
        return outputStream.toByteArray();
    }

    
	/**
	 * Text that starts with '%' is read as pairs, each a '%' followed by a char from BOXDRAWHALFS.
	 * Any other text is returned unchanged. This method also sets mPercentPairMsgFlag so a failed
	 * decode can add the percent pair hint to the log.
	 */
	private String percentPairsCheck(String mStrToDecode1) {

		mPercentPairMsgFlag = false;
		String mStrToDecode2;
		char[] mCharsToDecode = mStrToDecode1.toCharArray();

		if (mCharsToDecode[0] != '%') {
			return mStrToDecode1;
		}
		mPercentPairMsgFlag = true;
		int mCharArrayLen = mCharsToDecode.length;
		if (mCharArrayLen < 4) {
			return "";
		}
		// This is an optional 4 char trailer of '%', '"', '%' and a length char. The length char's
		// code minus 80 must equal the pair count mod 9. With 14 chars there are (14 - 4) / 2 = 5
		// pairs, so the last char must have code 85.
		if (mCharsToDecode[mCharArrayLen -2] == '%' &&
			mCharsToDecode[mCharArrayLen -4] == '%' &&
			mCharsToDecode[mCharArrayLen -3] == '"') {

			// Check the length modulus in the last char, then drop the 4 char trailer
			char mLenChar = mCharsToDecode[mCharArrayLen - 1];
			int mModValue = mLenChar - 80;
			if (mModValue != (mCharArrayLen-4)/2 % 9) {
				return "";
			}
			mCharArrayLen -= 4;
			String s = "";
			for (int i = 0; i < mCharArrayLen; i++) {
				s+=mCharsToDecode[i];
			}
			mCharsToDecode = s.toCharArray();
		}
		
		// Look through and fill '~' where '%%' encountered
		String mStrToDecode3 = "";
		char[] mCharsToDecode2 = mCharsToDecode;
		int mCharCount = mCharsToDecode2.length;
		for (int i = 0; i < mCharCount; i++) {
			mStrToDecode3 += mCharsToDecode2[i];
			if (i+1 < mCharCount && mCharsToDecode2[i] == '%' && mCharsToDecode2[i+1] == '%') {
				mStrToDecode3 += "~";
			}				
		}

		// A valid percent pair string has an even, non-zero length.
		mStrToDecode2 = "";
		char[] mCharsToDecode3 = mStrToDecode3.toCharArray();
		mCharCount = mCharsToDecode3.length;
		if (mCharCount % 2 != 0 || mCharCount == 0) {
			return "";
		}


		// Now analyze and fetch next symbol char indicated in pair
		for (int i = 0; i < mCharCount; i++) {
			if (mCharsToDecode3[i] != '%') {
				return "";
			}
			char mChar = mCharsToDecode3[++i];
			// BOXDRAWHALFS has 40 entries, 8 for shifts and 32 for symbols. A second char that is
			// neither in it nor '~' adds nothing to the output.
			for (int iTabIndex = 0; iTabIndex < BOXDRAWHALFS.length; iTabIndex++ ) {
				if (mChar == BOXDRAWHALFS[iTabIndex]) {
	    			// The first 8 entries map to the shift chars, the remaining 32
					// to the unicode symbol chars.
	    			char mBoxDrawChar;
	    			if (iTabIndex < 8) {
	    				mBoxDrawChar = SHIFTTAB[iTabIndex];
	    			}
	    			else {
	    				mBoxDrawChar = UNICODETAB[iTabIndex - 8];
	    			}
					mStrToDecode2 += mBoxDrawChar;
					iTabIndex = 99;
				}
			}
			if (mChar == '~') {
				mStrToDecode2 += '\u2524';
			}
		}
		return mStrToDecode2;
	}

	    
	/**
	 * An empty key passes. Any non-ASCII char encodes to UTF-8 bytes of 128 or more, so it fails.
	 */
	private boolean checkKey (String mKey) throws UnsupportedEncodingException {
    		
	    byte[] mKeyBytes  = mKey.getBytes("UTF-8");
	    for (int i = 0; i < mKeyBytes.length; i++) {
	    	int mASCII = mKeyBytes[i] & 0xff;
	    	if (mASCII < 32 || mASCII > 126) {
        		return false;
	    	}
	    }
	    return true;
	}


	    /**
	     * The newest entry goes on top of the log, so a message spanning several lines is appended
	     * last line first.
	     */
	    private void appendEventLog(String e) {
	    		String mTimeStamp;
			    mTimeStamp = (String) DateFormat.format("hh:mm:ss", new Date());
				this.mApp_Events = mTimeStamp + "  " + e + "\n" + this.mAppEvents.getText().toString();
			    this.mAppEvents.setText(this.mApp_Events);
	    }
	    private void appendEventLogRemote(String r) {
				this.mApp_Events = r + "\n" + this.mAppEvents.getText().toString();
			    this.mAppEvents.setText(this.mApp_Events);
	    }


		    // ************************* Begin Legacy File Section *****************************
		    // This legacy function relies on the "crypt2phile.txt" or "crypt2phileSD.txt" presence,
		    // but it will continue to function, even if the user selects another database.

		  private String readLegacyFile(String fileName, int mSDflag) {

			  String mStrRead = "";
			  boolean mSDavail = false;
			  String state = Environment.getExternalStorageState();
			  if (Environment.MEDIA_MOUNTED.equals(state)) {
				  mSDavail = true;
			  }
			  // mSDflag 0 always reads. A value of 1 reads only when external storage is mounted,
			  // and any other value returns "". In every case the file is looked up in the app's
			  // private file area.
			  if (mSDflag != 0) {
				  if (mSDflag != 1 || !mSDavail) {
					  return mStrRead;
				  }
			  }

			  File file = getBaseContext().getFileStreamPath(fileName);
			  if (file.exists()) {
				  FileInputStream fis = null;
				  try {
					  fis = openFileInput(fileName);
					  // available() sizes the buffer, and an empty file yields "".
					  byte[] reader = new byte[fis.available()];
					  if (reader.length != 0) {
						  while (fis.read(reader) != -1) {       }
						  mStrRead = new String(reader, "UTF-8");
					  }
				  } catch (IOException e) {
					  appendEventLog("* Legacy file cannot be read.");
					  Log.e("Reading file failure", e.getLocalizedMessage());
				  } finally {
					  try {
						  if (fis != null) {
							  fis.close();
						  }
					  } catch (IOException e) { }
				  }
			  }
			  
			  return mStrRead;
		  }


		  private void saveLegacyData(String fileName, String mText, int mFileId) {
				  String mTitle = "Data from old internal file";
				  if (mFileId == 1) {
					  mTitle = "Data from old external SD file";
				  }
				  String mKeyhint = "~unknown~";
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				    String mEditdate = df.format(c.getTime());
				    String mCreatedate = df.format(c.getTime());
				    String mDeletelock = "1";
				    String mStar = "1";
				    mDBengine.open();
				    // Starts at -1 so that an exception is reported as the unspecified insert
				    // error.
				    long mRec = -1;
				    try {
					    mRec = mDBengine.newFolder(mTitle, mKeyhint, mText, mCreatedate, mEditdate, mDeletelock, mStar);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mDBengine.close();
					if (mRec >= 0) {
					    deleteFile(fileName);
					    String mVerbiage = "Legacy data is stored in the database.";
					    Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
				        appendEventLog("Old file data now a folder in database.");
					}
					if (mRec == -1) {
					    String mVerbiage = "* Sorry, an unspecified database insertion error.";
					    Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
				        appendEventLog("* An unspecified insert error occurred.");
					}
					// A result of -2 is reported as no room for another folder, and the file is
					// kept.
					if (mRec == -2) {
					    String mVerbiage = "* Delete a folder, no room for old file data.";
					    Toast.makeText(this, mVerbiage, Toast.LENGTH_SHORT).show();
				        appendEventLog("* Delete a folder, no room for old data.");
					}
		  }
	    	  // ************************* End Legacy File Section *****************************
}
