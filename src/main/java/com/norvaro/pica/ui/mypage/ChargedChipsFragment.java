/*
 * Shows chip charge records fetched from a server, with a total in money. onCreateView builds the
 * views and adapter. A caller then runs getChargedHistory, which must come after onCreateView
 * because its task touches the adapter, the progress bar and the total view. The task posts a form
 * request and parses the XML reply into ChipItem objects. It hands each item to the UI thread
 * through publishProgress and sums the chips into mChargedChipNum. The adapter reads the shared
 * mChargedList directly, and the date button flips nListOrder so rows draw in reverse without
 * reordering the list.
 */
package com.norvaro.pica.ui.mypage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ChargedChipsFragment extends SherlockFragment {
	View fragmentView;
	LayoutInflater mInflater;
	
	TextView tvTotalChargedMoney;
	ListView mListView;
	ListViewAdapter mListViewAdapter;
	ProgressBar mProgressBar; 
	View btnDate;
	ImageView ivSort;
	
	DisplayImageOptions options;
	
	/**
	 * Filled only on the UI thread, one item per onProgressUpdate, and read in place by the
	 * adapter.
	 */
	List<ChipItem> mChargedList = new ArrayList<ChipItem>();
	/**
	 * Chip sum across parsed records; written on the background thread and read in onPostExecute
	 * after that work finishes.
	 */
	int mChargedChipNum;
	/**
	 * 0 draws rows in list order, 1 in reverse; toggled by the date button.
	 */
	int nListOrder = 0;
	
	public ChargedChipsFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		fragmentView = inflater.inflate(R.layout.my_chip_charged_fragment, container, false);
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.showImageOnLoading(null)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();
		
		mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		tvTotalChargedMoney = (TextView) fragmentView.findViewById(R.id.tvChargedMoney);
		ivSort = (ImageView) fragmentView.findViewById(R.id.imgSort);
		btnDate = fragmentView.findViewById(R.id.btnDate);
		btnDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only the icon and the flag change; notifyDataSetChanged makes getView read rows
				// from the other end of the same list.
				if(nListOrder == 0) {
					nListOrder = 1;
					ivSort.setImageResource(R.drawable.sort_icon2);
				}
				else {
					nListOrder = 0;
					ivSort.setImageResource(R.drawable.sort_icon);
				}
				mListViewAdapter.notifyDataSetChanged();
			}
		});
		mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
		
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		TextView txtEmpty = (TextView) fragmentView.findViewById(R.id.txtEmpty);
		mListView.setEmptyView(txtEmpty);
		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The request always starts at offset 0, so it asks for the first nChargedCount records.
	 */
	public void getChargedHistory(final String strApiKey, final int nChargedCount) {
		new AsyncTask<Void, ChipItem, Void>() {
			boolean bFailed = false;

			@Override
			protected void onPreExecute() {

				// Resets on the UI thread before the request, so a repeated call starts from an
				// empty list and a zero total.
				mChargedChipNum = 0;
				mChargedList.clear();
				mListViewAdapter.notifyDataSetChanged();
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				HttpClient httpclient = null;
				NodeList nl=null;
				try {
					
				    httpclient = new DefaultHttpClient();
				    HttpPost httppost = new HttpPost(GlobalConstrants.GET_CHIP_CHARGE_HISTORY);
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				    
				    nameValuePairs.add(new BasicNameValuePair("apikey", strApiKey));
				    nameValuePairs.add(new BasicNameValuePair("scount", String.valueOf(nChargedCount)));	// 가져올 내역 개수 (정수 형식)
				    nameValuePairs.add(new BasicNameValuePair("soffset", String.valueOf(0)));	// 가져올 시작 인덱스(0부터 시작하는 정수 형식)
				    
				    // Parameters go in the body URL-encoded as UTF-8.
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				    HttpResponse response = httpclient.execute(httppost);
				    
				    String xmlString = EntityUtils.toString(response.getEntity());
				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    
				    InputSource inStream = new InputSource();
				    inStream.setCharacterStream(new StringReader(xmlString));
				    Document doc = db.parse(inStream);
				    // Any network or parse failure leaves nl null; the list then stays empty and
				    // a network error shows instead of the total.
				    nl = doc.getElementsByTagName("record");
				    
				} catch (ClientProtocolException e) {			
				    bFailed = true;
				} catch (IOException e) {
				    bFailed = true;
				} catch (Exception e) {
				    bFailed = true;
				} finally {
				    // Runs on success and failure alike, releasing the client's connections before
				    // the reply is walked.
				    if (httpclient != null && httpclient.getConnectionManager() != null) {
				        httpclient.getConnectionManager().shutdown();     
				    }
				}
				

				if(nl!= null)
				{
					try 
					{
						// Each record yields one ChipItem even when its fields fail to parse; a
						// bad field just stays 0.
						for(int i = 0; i < nl.getLength(); i++)
						{

					    	ChipItem item = new ChipItem();
					    	
					    	NodeList nodeList;
					    	Element element = (Element) nl.item(i);
					    	
					    	try {
					    		// getElementsByTagName gives an empty list rather than null, so a
					    		// missing chips tag throws on item(0). The throw is caught here,
					    		// leaving chipNum 0 and the total unchanged.
					    		nodeList = element.getElementsByTagName("chips");
					    		if (nodeList != null) {
					    			item.chipNum = Integer.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
					    			mChargedChipNum += item.chipNum;
					    		}
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    	}
					    	
					    	try {
				    			nodeList = element.getElementsByTagName("cdate");
				    			if (nodeList != null) {
				    				// The value is later passed to new Date(long), so it is read
				    				// as milliseconds since the epoch.
				    				item.chipDate = Long.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
				    			}
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
					    	
					    	// Items reach the UI thread one at a time, so the list grows while
					    	// parsing continues.
					    	publishProgress(item);
						}
					}
				    catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(ChipItem... values) {
				super.onProgressUpdate(values);
				
				try 
				{
					mChargedList.add(values[0]);
					mListViewAdapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs whether or not the request failed, so the spinner always hides.
				mProgressBar.setVisibility(View.GONE);
				mListViewAdapter.notifyDataSetChanged();
				// bFailed reflects only request and parse errors; bad fields inside records are
				// logged, not reported.
				if (bFailed) {
					tvTotalChargedMoney.setText("");
					GlobalFunc.showToast(tvTotalChargedMoney.getContext(), R.string.network_error, false);
					return;
				}
				// Each chip counts as 550; for records of 2, 5 and 1 chips the total is 8 * 550 =
				// 4400₮.
				tvTotalChargedMoney.setText(String.valueOf(mChargedChipNum * 550) + "₮");
			}
			
		}.execute();
	}
	
	private class ListViewAdapter extends BaseAdapter {

		/**
		 * Long date style of the device's default locale, shared by all rows.
		 */
		private final DateFormat MESSAGE_DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.LONG);
		public ListViewAdapter() {
			
		}
		
		@Override
		public int getCount() {
			return mChargedList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null, and getView then leaves that row's text as it was.
			if (mChargedList.size() > position)
				return mChargedList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if(convertView == null)
			{
				// Inflated without a parent; the ViewHolder tag lets recycled rows skip
				// findViewById.
				convertView =  mInflater.inflate(R.layout.chip_history_item_view, null, true);
				viewHolder = new ViewHolder();
				
				viewHolder.tvUnique = (TextView) convertView.findViewById(R.id.tvUnique);
				viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
				convertView.setTag(viewHolder);
			}
			else 
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ChipItem item;

			// In reverse order with 5 items, position 0 shows index 4 and position 4 shows index
			// 0.
			if (nListOrder == 0)
				item = (ChipItem) getItem(position);
			else
				item = (ChipItem) getItem(getCount() - position - 1);
			if (item != null) {

				// The number follows screen position, so the top row is 1 in either order.
				viewHolder.tvUnique.setText(String.valueOf(position + 1));
				viewHolder.tvDate.setText(MESSAGE_DATE_FORMAT.format(new Date(item.chipDate)));
				// The per-row amount uses the same 550 factor as the total.
				viewHolder.tvNumber.setText(String.valueOf(item.chipNum * 550) + "₮");
			}
			
			return convertView;
		}
		
		class ViewHolder 
		{
			TextView tvUnique;
			TextView tvDate;
			TextView tvNumber;
		}
	}
}
