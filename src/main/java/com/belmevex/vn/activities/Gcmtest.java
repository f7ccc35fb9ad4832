/*
 * Shows a list of notification items taken from GlobalData one at a time, first waking the screen
 * and lifting the keyguard. endgo is the index of the shown item. It starts at the last item and
 * moves with swipes on the slide panel or the add/minus buttons, whose visibility shows whether a
 * next or previous item exists. Close sets the message-clear flag and finishes. Open cancels
 * notification 1, then a worker thread joins the distinct item codes, records a timestamp, writes
 * the flag and list back to GlobalData and finishes. The wake lock and keyguard lock taken in
 * onCreate are released in onDestroy.
 */
package com.belmevex.vn.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Gcmtest extends Activity {
	NotificationManager m_NotificationManager;
	KeyguardManager.KeyguardLock kl;
	PowerManager.WakeLock wl;
	RelativeLayout rlMain;
	TextView  text_title,text_drive,text_date,text_Num;
	LinearLayout slide;
	Button btn_number,btn_textminus,btn_open,btn_textadd,btn_close;
	/**
	 * Formatted time stamped when the open button's worker thread runs.
	 */
	String dtend;
	/**
	 * count is the list size. endgo is the shown index, kept between 0 and count-1 by every move.
	 */
	int count=0,endgo=0;
	/**
	 * Both hold the GlobalData counter as read right after setBackusecount in onCreate.
	 */
	int backusecount = 0,lastBackusecount = 0;
	List<UnusualPaperForGcm > unusualPaperForGcm;
	/**
	 * X positions, in view pixels, of the touch-down and touch-up on the slide panel. Their
	 * difference decides the swipe direction.
	 */
	int startX=0,endX=0;
	/**
	 * "hh" is a 12-hour clock with no AM/PM marker, so 13:05:00 and 01:05:00 format the same way.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		if(GlobalData.isSmallText()){
			Resources resources = super.getResources();
			Configuration configuration = new Configuration();
			configuration.setToDefaults();
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		// Country type "1" picks the alternate layout. Both layouts must define every id looked up
		// below.
		if(GlobalData.getCountryType().equals("1")){
			setContentView(R.layout.gcmtest_vn);
		}else{
		setContentView(R.layout.gcmtest);
		}
		unusualPaperForGcm = GlobalData.getUnusualPaperForGcm ();
		UnusualPaperForGcm  unuslWork;
		count=unusualPaperForGcm.size();
		// Starts on the last item. With three items, count is 3 and endgo is 2.
		endgo=count-1;
		// An empty list gives endgo -1, and onCreate returns before any views are bound or locks
		// taken, leaving the bare layout. Only an empty list can fail this check.
		if(endgo<0||endgo>unusualPaperForGcm.size()-1){
			return;
		}
		unuslWork=unusualPaperForGcm.get(endgo);
		btn_number=this.findViewById(R.id.btn_number);
		btn_textminus=this.findViewById(R.id.btn_textminus);
		btn_open=this.findViewById(R.id.btn_open);
		btn_textadd=this.findViewById(R.id.btn_textadd);
		btn_close=this.findViewById(R.id.btn_close);
		text_title=this.findViewById(R.id.text_title);
		text_drive=this.findViewById(R.id.text_drive);
		text_date=this.findViewById(R.id.text_date);
		text_Num=this.findViewById(R.id.text_Num);
		slide=this.findViewById(R.id.slide);
		
		btn_open.setOnTouchListener(btnListener);
		btn_close.setOnTouchListener(btnListener);
		btn_textminus.setOnTouchListener(btnListener);
		btn_textadd.setOnTouchListener(btnListener);
		slide.setOnTouchListener(btnListener);
		
		GlobalData.setBackusecount();
		backusecount = GlobalData.getBackusecount();
		lastBackusecount = backusecount;
		
		showOnlyContent(unuslWork.isOnlyShowContent());
		
		btn_number.setText(String.valueOf(count));
           Drawable img = getResources().getDrawable(GlobalData.getId(GlobalData.picType.smalldog));
           text_title.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
           
           text_title.setText(unuslWork.getTitle().toString());
           text_drive.setText(unuslWork.getDriver().toString());
           text_Num.setText(unuslWork.getNumber().toString());
           // Expects at least two hyphens in getDateT(), or indexing throws. The label joins the
           // second and third hyphen-separated parts, and anything after the day in the third
           // part, such as a time, stays in it.
           String[] monthDay={unuslWork.getDateT().toString().split("-")[1],unuslWork.getDateT().toString().split("-")[2]};
           text_date.setText(monthDay[0]+"-"+monthDay[1]);
		// With one item there is nothing to page through, so the counter and both arrows are
		// hidden. Otherwise the view starts at the last index, so only "add", which moves forward,
		// is hidden.
		if(count==1){
			btn_number.setVisibility(View.GONE);
			btn_textadd.setVisibility(View.GONE);
			btn_textminus.setVisibility(View.GONE);
		}else{
			btn_textadd.setVisibility(View.GONE);
		}

		// Wake the screen and dismiss the keyguard so the message is visible
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE)  ;
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is acquired with no timeout and
		// stays held until onDestroy.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wl.acquire();
		
		KeyguardManager km = (KeyguardManager)this.getSystemService( KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("unLock");
		// The lock screen stays off until reenableKeyguard is called in onDestroy.
		kl.disableKeyguard();
		
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Both checks are needed because an empty list makes onCreate return before kl and wl are
		// assigned.
		if(kl!=null){
			kl.reenableKeyguard();
		}
		if(wl!=null && wl.isHeld()){
			wl.release();
		}
	}
	
	/**
	 * One listener serves all five views, told apart by id. The slide panel returns true on
	 * ACTION_DOWN because a view only gets the matching ACTION_UP if it consumed the down event.
	 */
	private View.OnTouchListener btnListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int viewid=v.getId();
			switch(viewid){
			case R.id.btn_close:
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        btn_close.setBackgroundResource(R.drawable.close_no);
			    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			        btn_close.setBackgroundResource(R.drawable.close);
			        // The clear flag is set before finishing, so code reading GlobalData
			        // afterwards sees the message as dealt with.
			        GlobalData.setGcmMsgClear(true);
					finish();
			    }
				break;
			}
			case R.id.btn_open:
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			         btn_open.setBackgroundResource(R.drawable.ok_no);
			    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	btn_open.setBackgroundResource(R.drawable.ok);
			    	// The notification is cancelled on the UI thread first. The list is then
			    	// written back on a worker thread, which also finishes the activity.
			    	clearNotification();
			    	MyRunnablelogin r= new MyRunnablelogin();
			    	new Thread(r).start();
			    }
				
				break;
			}
				case R.id.slide:
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = (int) event.getX();

					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					endX = (int) event.getX();
					UnusualPaperForGcm  unuslWork;
					// A leftward move of more than 5 px goes to the next index, and a rightward
					// move to the previous one. Down at x=100 and up at x=60 gives 40 > 5, so
					// endgo goes up by 1. Moves of 5 px or less change nothing.
					if (startX - endX > 5) {
						if (endgo<count-1) {
							btn_textminus.setVisibility(View.VISIBLE);
							btn_textadd.setVisibility(View.VISIBLE);
							endgo++;
							// At the last index there is no next item, so the forward arrow is
							// hidden again right after both arrows were shown.
							if(endgo==count-1){
								btn_textadd.setVisibility(View.GONE);
							}

							unuslWork=unusualPaperForGcm.get(endgo);
							text_title.setText(unuslWork.getTitle().toString());
							text_drive.setText(unuslWork.getDriver().toString());
							text_Num.setText(unuslWork.getNumber().toString());
							String[] monthDay={unuslWork.getDateT().toString().split("-")[1],unuslWork.getDateT().toString().split("-")[2]};
							text_date.setText(monthDay[0]+"-"+monthDay[1]);
							showOnlyContent(unuslWork.isOnlyShowContent());
						}
						return false;
					} else if (endX - startX > 5) {
						if (endgo >=1) {
							btn_textminus.setVisibility(View.VISIBLE);
							btn_textadd.setVisibility(View.VISIBLE);
							endgo--;
							// At index 0 there is no previous item, so the back arrow is hidden.
							if(endgo==0){

								btn_textminus.setVisibility(View.GONE);
							}
							unuslWork=unusualPaperForGcm.get(endgo);
							text_title.setText(unuslWork.getTitle().toString());
							text_drive.setText(unuslWork.getDriver().toString());
							text_Num.setText(unuslWork.getNumber().toString());
							String[] monthDay={unuslWork.getDateT().toString().split("-")[1],unuslWork.getDateT().toString().split("-")[2]};
							text_date.setText(monthDay[0]+"-"+monthDay[1]);
							showOnlyContent(unuslWork.isOnlyShowContent());
						}
					}
					return true;
				}
				break;
			}
				case R.id.btn_textadd:
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			         btn_textadd.setBackgroundResource(R.drawable.textadd_ok);
			    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	btn_textadd.setBackgroundResource(R.drawable.textadd_no);
			    	// Uses the same bound as the leftward swipe, so a tap can never step past
			    	// count-1.
			    	if(endgo<count-1){
			    		btn_textminus.setVisibility(View.VISIBLE);
						btn_textadd.setVisibility(View.VISIBLE);
						endgo++;
					if(endgo==count-1){
						btn_textadd.setVisibility(View.GONE);
						}

			    	UnusualPaperForGcm  unuslWork;
			    	unuslWork=unusualPaperForGcm.get(endgo);
			    	text_title.setText(unuslWork.getTitle().toString());
					text_drive.setText(unuslWork.getDriver().toString());
					text_Num.setText(unuslWork.getNumber().toString());
					String[] monthDay={unuslWork.getDateT().toString().split("-")[1],unuslWork.getDateT().toString().split("-")[2]};
					text_date.setText(monthDay[0]+"-"+monthDay[1]);
					showOnlyContent(unuslWork.isOnlyShowContent());
				}
			    }
				break;
			}
				case R.id.btn_textminus:
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			         btn_textminus.setBackgroundResource(R.drawable.textminus_ok);
			    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	btn_textminus.setBackgroundResource(R.drawable.textminus_no);
			    	// Uses the same bound as the rightward swipe, so the index never drops below
			    	// 0.
			    	if(endgo>=1){
			    		btn_textminus.setVisibility(View.VISIBLE);
						btn_textadd.setVisibility(View.VISIBLE);
						endgo--;
						if(endgo==0){
			    		btn_textminus.setVisibility(View.GONE);
			    		}
			    	UnusualPaperForGcm unuslWork;
			    	unuslWork=unusualPaperForGcm.get(endgo);
			    	text_title.setText(unuslWork.getTitle().toString());
					text_drive.setText(unuslWork.getDriver().toString());
					text_Num.setText(unuslWork.getNumber().toString());
					String[] monthDay={unuslWork.getDateT().toString().split("-")[1],unuslWork.getDateT().toString().split("-")[2]};
					text_date.setText(monthDay[0]+"-"+monthDay[1]);
					showOnlyContent(unuslWork.isOnlyShowContent());
					}
			    }
				break;
			}
			}
			
			return false;
		}
	};

	   /**
	    * Cancels only a notification posted with id 1 and no tag.
	    */
	   private void clearNotification() {
			NotificationManager nm = (NotificationManager) 
					this.getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(1);
	   }
	   
	   /**
	    * Runs off the UI thread. If any item's getUnicode() throws, the exception is logged,
	    * GlobalData is left unchanged and the activity stays open.
	    */
	   public class MyRunnablelogin implements Runnable{
			@Override
			public void run(){
				
		        try{
		        	// The HashSet drops duplicate codes, and its iteration order is unspecified,
		        	// so the joined text may list codes in any order.
		        	Set<String> st = new HashSet<String>();
					String unicodeString="";
					for(int i=0;i<unusualPaperForGcm.size();i++){
						st.add(unusualPaperForGcm.get(i).getUnicode().toString());
					 }
					Iterator iterator = st.iterator();
					while (iterator.hasNext()) {
						String str=iterator.next().toString();
						// Each code is followed by the separator string, so the joined text ends
						// with one.
						unicodeString = unicodeString + str+"???";
				    }
					unicodeString.replaceAll("[???]+$", "") ;
					Date datend = new Date();
					dtend=sdf.format(datend);

		        	GlobalData.setGcmMsgClear (true);
		        	GlobalData.setUnusualPaperForGcm(unusualPaperForGcm);
					finish();	 	
		        }catch(Exception ex){
		        	Log.d("eupError_Login_Gcm", ex.toString());
		        }
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from any request code clears the stored start time and closes this screen.
		if (resultCode == RESULT_OK) {
			GlobalData.setGcmstarttime("");
			finish();
		}
	}
	
		/**
		 * true hides the driver and date and gives text_Num the whole row with weight 1. false
		 * shows them again but keeps text_Num's widened layout params from any earlier true.
		 */
		private void showOnlyContent(boolean bl){
			if(bl){
				text_drive.setVisibility(View.GONE);
				text_date.setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				text_Num.setLayoutParams(lp);
			}else{
				text_drive.setVisibility(View.VISIBLE);
				text_date.setVisibility(View.VISIBLE);
			}
		}
}
