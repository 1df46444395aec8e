package com.zendalio.bahraincurrencyexchangerates;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BahrainCurrencyMainActivity extends ActionBarActivity {
	
	// morning,evening,yesterday rates
	String indMorning = null, indEvening = null, indYesterday = null; //india
	String pkMorning = null, pkEvening = null, pkYesterday = null; 		//pakistan
	String bgMorning = null, bgEvening = null, bgYesterday = null; 		//bangladesh
	String srMorning = null, srEvening = null, srYesterday = null; 		//sri lanka
	String npMorning = null, npEvening = null, npYesterday = null; 		//nepal
	String phMorning = null, phEvening = null, phYesterday = null; 		//philippins
	
	/** The dialog. */
	ProgressDialog dialog = null;	

	/** The task that fetches the rates. */
	FetchRatesTask task = null;
	
	/** The dialog title. */
	private String msgTitle = "BAHRAIN Currency Exchange Rates";
	
	/** The currency separator. */
	private final String CURR_SEP = "&";
	
	/** The currency detail separator. */
	private final String CURR_DETAIL_SEP = "=";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_bahrain_currency_main);
        
        loadScreen();
    }

    
    private void loadScreen()
    {

		 //Getting today date Simple date format
		Calendar c = Calendar.getInstance();	 
		// Locale.US keeps the month abbreviation in English whatever the device locale is.
		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		String currentDate = df.format(c.getTime());
		
		//Setting todays date
		TextView todayDate = findViewById(R.id.todayDate); 
		
		todayDate.setText(currentDate);
		
		// The fetch starts only when a network is connected or connecting. Otherwise no progress
		// dialog is created, and only the message is shown.
		if(isOnline(getApplicationContext())) {
			// A fetch still loading from an earlier call keeps its dialog, so no second one starts.
			if(dialog == null || !dialog.isShowing()) {
				dialog = ProgressDialog.show(BahrainCurrencyMainActivity.this, msgTitle, 
		      			  					"Loading Today's Currency Rate, Please Wait...");
				dialog.setIcon(R.drawable.ic_launcher); 
				// A new task is started once the last one has ended, so each restart issues a
				// fresh request.
				task = new FetchRatesTask();
				task.execute();
			}
		}else
		{
			showMessage("Please connect to Internet and than try again thanks.");
		}
		
		// Load the ad
		final AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
			
		       .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		       .build();
		    // Start loading the ad in the background.
		    mAdView.loadAd(adRequest);
    }
    
    
    private String removeExtraFromCurrency(String curr)
    {
    	// This keeps only the text before the first "(", so "12.34 (x)" becomes "12.34 ". Text
    	// without "(" is returned unchanged. A null argument throws, so callers must pass a value
    	// that was fetched.
    	if(curr.contains("("))
    	{
    		curr = curr.substring(0, curr.indexOf("("));
    	}
    	
    	return curr;
    }
	
	/**
	 * This runs on the worker thread and writes the rate fields that showRatesOnScreen later
	 * reads. Any failure, whether network, parse or index, is logged and reported as false, but
	 * fields already set before the failure keep their values.
	 */
	public boolean fetchRates()
	{
		
		try{ 
			 
                Document doc = Jsoup.connect("http://www.khaleejtimes.com/gulf_draft_rates.asp").get();
                // All td cells inside the story div are flattened into one list in document order,
                // so label and value positions are found by index, not by table row.
                Elements tableCells = doc.select("div#kt_story_sec_IN").select("td");
                
                String cellText = null;
                for(int i = 0; i < tableCells.size(); i++ )
                {
                	cellText = tableCells.get(i).text();
                	// Each currency label cell is followed by three cells in a fixed order:
                	// morning, evening, then yesterday. Matching is on the label text, including
                	// the non-breaking space before the code, so a change in the page wording
                	// leaves that currency's fields null.
                	if(cellText!=null && cellText.contains("Indian Rupee\u00a0(INR)"))
                	{ 
                		// This advances past the label to the morning cell, and the next two
                		// pre-increments move to evening and yesterday. The loop's own i++ then
                		// steps past yesterday, so the next search starts at the following label.
                		// If a label sits in the last three cells, get() throws, and the catch
                		// makes fetchRates return false.
                		i++;
                		indMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		
                		indEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		indYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		
                	}
                	else if(cellText!=null && cellText.contains("Pakistani Rupee\u00a0(PKR)"))
                	{
                		i++;
                		pkMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		                		
                		pkEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		pkYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                	}
                	
                	else if(cellText!=null && cellText.contains("Bangladesh Taka\u00a0(BDT)"))
                	{
                		i++;
                		bgMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		                		
                		bgEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		bgYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                	}
                	
                	else if(cellText!=null && cellText.contains("Sri Lankan Rupee\u00a0(LKR)"))
                	{
                		i++;
                		srMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		                		
                		srEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		srYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                	}
                	
                	else if(cellText!=null && cellText.contains("Nepalese Rupee\u00a0(NPR)"))
                	{
                		i++;
                		npMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		                		
                		npEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		npYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                	}
                	
                	else if(cellText!=null && cellText.contains("Philippines Peso\u00a0(PHP)"))
                	{
                		i++;
                		phMorning = tableCells.get(i)!=null? tableCells.get(i).text() : "";                		                		
                		phEvening = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                		phYesterday = tableCells.get(++i)!=null? tableCells.get(i).text() : "";                		
                	}
                }
                
                // Success needs the Indian and Philippine rates, which showRatesOnScreen cuts.
                return(indEvening != null && phEvening != null);
            } catch (Exception ex) {
                    ex.printStackTrace();
                    
                    Log.e("Fetching Gold Rates:", "Message: "+ex.getMessage());
                   
            }
		
		
		
		return (false);
	}
	/**
	 * This must run on the UI thread after a successful fetchRates, because the first call
	 * dereferences indEvening.
	 */
	private void showRatesOnScreen()
	{
		//indevening
		((TextView) findViewById(R.id.indevening)).setText(removeExtraFromCurrency(indEvening));
		//indyesterday
		((TextView) findViewById(R.id.indyesterday)).setText(removeExtraFromCurrency(indYesterday));
		//pkevening
		((TextView) findViewById(R.id.pkevening)).setText(pkEvening);
		//pkyesterday
		((TextView) findViewById(R.id.pkyesterday)).setText(pkYesterday);
		//bgevening
		((TextView) findViewById(R.id.bgevening)).setText(bgEvening);
		//bgyesterday
		((TextView) findViewById(R.id.bgyesterday)).setText(bgYesterday);
		//srevening
		((TextView) findViewById(R.id.srevening)).setText(srEvening);
		//sryesterday
		((TextView) findViewById(R.id.sryesterday)).setText(srYesterday);
		//npevening
		((TextView) findViewById(R.id.npevening)).setText(npEvening);
		//npyesterday
		((TextView) findViewById(R.id.npyesterday)).setText(npYesterday);
		//phevening
		((TextView) findViewById(R.id.phevening)).setText(removeExtraFromCurrency(phEvening));
		//phyesterday
		((TextView) findViewById(R.id.phyesterday)).setText(removeExtraFromCurrency(phYesterday));
	}
    
	

	
	/*
 * Method to check to whether network service is available or not.
 */
@SuppressWarnings("deprecation")
private boolean isOnline(Context context)
{
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // A null active network, as in airplane mode, counts as offline.
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
}


	/*
	 * showMessage(String msg) : Method to show a message to the user
	*/
	private void showMessage(String msg)
	{
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 alertDialogBuilder.setTitle(msgTitle);
		 alertDialogBuilder.setMessage(msg).setCancelable(true).setIcon(R.drawable.ic_launcher)
		    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int id) {
		                        // This only closes the alert. No further action follows the OK
		                        // button.
		                        dialog.cancel();
		                }
		        });
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
	}
	
	/**
	 * Fetches the rates in the background, then shows them or the try-later message.
	 * 
	 * @see AsyncTask
	 */
	class FetchRatesTask extends AsyncTask { 
		
		@Override
		protected void onPostExecute(Object result) {
			// The result is always a Boolean from doInBackground, so the cast cannot fail here.
			if((Boolean) result == true)
			{				
				showRatesOnScreen();
				// The progress dialog is cancelled on both paths. On failure, the message dialog
				// is shown only after it is closed.
				dialog.cancel();
			}
			else
			{
				dialog.cancel();
				showMessage("Please try later, or upgrade the application.");
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) { 
			return fetchRates();
		}
		
	}
	
	
	/*
	 * onDestroy: The fetch and its dialog end with the window they belong to.
	 */
	@Override
	protected void onDestroy() {
		if(task != null) task.cancel(true);
		if(dialog != null) dialog.dismiss();
		super.onDestroy();
	}
	
	/*
	 * onRestart: Method to restart the activity
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
	   // Restarts the Activity
		super.onRestart();
		// This repeats the date, fetch and ad load each time the activity returns from being
		// stopped, so the rates refresh on every return unless a fetch is still loading.
		loadScreen();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bahrain_currency_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
