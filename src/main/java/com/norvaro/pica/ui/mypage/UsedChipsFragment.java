/*
 * Shows the user's chip-spending history fetched from a server, along with the total amount spent.
 * getUsedHistory touches views created in onCreateView, so it must be called after the view
 * exists. It posts the API key and a record count, then parses the XML reply into ChipItems and
 * adds them one by one to mUsedList on the UI thread. Meanwhile it sums the chips into
 * nUsedChipNum, which onPostExecute shows multiplied by 550. The date button only flips
 * nListOrder; the adapter applies the order when mapping positions, so mUsedList itself keeps the
 * server's order.
 */
package com.norvaro.pica.ui.mypage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import javax.xml.parsers.ParserConfigurationException;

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

public class UsedChipsFragment extends SherlockFragment {
    LayoutInflater mInflater;
    ProgressBar mProgressBar;
    View fragmentView;
    ListView mListView;
    ListViewAdapter mListViewAdapter;
    View btnDate;
    ImageView ivSort;
    TextView tvUsedMoney;
    /**
     * Total chips across the parsed records. It is reset at the start of each fetch and shown only
     * after the fetch completes without failure.
     */
    int nUsedChipNum;
    int nListOrder = 0; // 0 - list order, 1 - reversed
    /**
     * Shared by the fetch task and the adapter. It is changed only in onPreExecute and
     * onProgressUpdate, which run on the UI thread.
     */
    List<ChipItem> mUsedList = new ArrayList<ChipItem>();
    DisplayImageOptions options;

    public UsedChipsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.my_chip_used_fragment,
                container, false);

        options = new DisplayImageOptions.Builder().showImageForEmptyUri(null)
                .showImageOnFail(null).showImageOnLoading(null)
                .resetViewBeforeLoading(true).cacheOnDisk(true)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .build();

        mInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ivSort = (ImageView) fragmentView.findViewById(R.id.imgSort);
        btnDate = fragmentView.findViewById(R.id.btnDate);
        // Toggles between list order and reversed order and swaps the sort icon.
        // notifyDataSetChanged redraws the rows with the new mapping without touching mUsedList.
        btnDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (nListOrder == 0) {
                    nListOrder = 1;
                    ivSort.setImageResource(R.drawable.sort_icon2);
                } else {
                    nListOrder = 0;
                    ivSort.setImageResource(R.drawable.sort_icon);
                }

                mListViewAdapter.notifyDataSetChanged();
            }
        });

        tvUsedMoney = (TextView) fragmentView.findViewById(R.id.tvUsedMoney);
        mProgressBar = (ProgressBar) fragmentView
                .findViewById(R.id.progressBar);
        mListView = (ListView) fragmentView.findViewById(R.id.listView);
        TextView txtEmpty = (TextView) fragmentView.findViewById(R.id.txtEmpty);
        // The empty text shows while mUsedList is empty, including while a fetch is running.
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
     * Each call starts a new task that discards the previous results. Records arrive one at a
     * time, so the list fills in while the progress bar is showing.
     */
    public void getUsedHistory(final String strApiKey, final int nUsedCount) {
        new AsyncTask<Void, ChipItem, Void>() {
            // Set by any exception during the request or the parse. onPostExecute reads it to show
            // the error toast instead of a total.
            boolean bFailed = false;
            @Override
            protected void onPreExecute() {
                // These resets run on the UI thread before the background work starts, so the old
                // total and rows never mix with new ones.
                nUsedChipNum = 0;
                mUsedList.clear();
                mListViewAdapter.notifyDataSetChanged();

                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient httpclient = null;
                HttpPost httppost;
                NodeList nl = null;

                try {
                    httpclient = new DefaultHttpClient();

                    httppost = new HttpPost(
                            GlobalConstrants.GET_CHIP_USED_HISTORY);

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                            3);
                    nameValuePairs.add(new BasicNameValuePair("apikey",
                            strApiKey));
                    nameValuePairs.add(new BasicNameValuePair("scount", String
                            .valueOf(nUsedCount)));
                    // The offset is always 0, so the server is asked for the first nUsedCount
                    // records only.
                    nameValuePairs.add(new BasicNameValuePair("soffset", "0"));

                    // Parameters are form-encoded as UTF-8 in the POST body.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            HTTP.UTF_8));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httppost);

                    // Reads the whole response body into one string for DOM parsing.
                    String xmlString = EntityUtils.toString(response
                            .getEntity());

                    // Read xml by using DOM
                    DocumentBuilderFactory dbf = DocumentBuilderFactory
                            .newInstance();
                    try {
                        // reject DOCTYPE declarations where the parser supports it
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource inStream = new InputSource();
                    inStream.setCharacterStream(new StringReader(xmlString));
                    Document doc = db.parse(inStream);

                    // Collects every "record" element anywhere in the document, in document order.
                    nl = doc.getElementsByTagName("record");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    bFailed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    bFailed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    bFailed = true;
                } finally {
                    // The connection manager is shut down in finally, so connections are released
                    // on both success and failure.
                    if (httpclient != null
                            && httpclient.getConnectionManager() != null) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }

                // nl stays null when the request or parse failed. The task then ends, and
                // onPostExecute reports the failure because bFailed is set.
                if (nl == null)
                    return null;

                Element e;
                NodeList nodeList;

                try {
                    // Each record publishes one item even when some of its fields fail. A missing
                    // or malformed field throws inside its own try, so that field stays as the new
                    // ChipItem had it while the other fields still parse.
                    for (int i = 0; i < nl.getLength(); i++) {
                        ChipItem item = new ChipItem();
                        e = (Element) nl.item(i);

                        try {
                            // If the record has no chips element, item(0) is null and the
                            // resulting exception is caught. For example, "<chips> 3 </chips>" is
                            // trimmed to "3", gives chipNum 3 and adds 3 to the total.
                            if ((nodeList = e.getElementsByTagName("chips")) != null) {
                                item.chipNum = Integer.valueOf(nodeList.item(0)
                                        .getFirstChild().getNodeValue().trim());

                                // The total grows only when the chips value parsed, so a malformed
                                // record adds nothing to it.
                                nUsedChipNum = nUsedChipNum + item.chipNum;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        try {
                            // The text "0" gives kind 0 and any other text gives kind 1. A record
                            // with no kind element keeps the item's initial kind.
                            if ((nodeList = e.getElementsByTagName("kind")) != null) {
                                if (nodeList.item(0).getFirstChild()
                                        .getNodeValue().trim().equals("0"))
                                    item.kind = 0;
                                else
                                    item.kind = 1;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        try {
                            if ((nodeList = e.getElementsByTagName("cdate")) != null) {
                                // cdate is parsed as a long and used in getView as milliseconds
                                // for java.util.Date.
                                item.chipDate = Long.valueOf(nodeList.item(0)
                                        .getFirstChild().getNodeValue().trim());
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        publishProgress(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ChipItem... values) {
                super.onProgressUpdate(values);
                try {
                    // Runs on the UI thread, so the list is only ever changed on the thread the
                    // adapter reads it from.
                    mUsedList.add(values[0]);
                    mListViewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // The progress bar is hidden whatever the outcome.
                mProgressBar.setVisibility(View.GONE);
                mListViewAdapter.notifyDataSetChanged();
                // On failure the total is blanked and a network error toast is shown. Any rows
                // already published stay in the list.
                if (bFailed) {
                    tvUsedMoney.setText("");
                    GlobalFunc.showToast(tvUsedMoney.getContext(),
                            R.string.network_error, false);
                    return;
                }
                // For example, records with 2 and 3 chips give nUsedChipNum 5, so the text is
                // "2750" followed by the currency suffix.
                tvUsedMoney
                        .setText(String.valueOf(nUsedChipNum * 550) + "\u20ae");
            }
        }.execute();
    }

    private class ListViewAdapter extends BaseAdapter {

        /**
         * Long-style date format in the device's default locale. It is created once per adapter
         * and reused for every row.
         */
        private final DateFormat MESSAGE_DATE_FORMAT = SimpleDateFormat
                .getDateInstance(SimpleDateFormat.LONG);

        public ListViewAdapter() {
        }

        @Override
        public int getCount() {
            return mUsedList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                // With a null root, the attachToRoot argument has no effect and the inflated
                // layout root is returned.
                convertView = mInflater.inflate(
                        R.layout.chip_history_item_view, null, true);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvUnique = (TextView) convertView
                        .findViewById(R.id.tvUnique);
                viewHolder.tvDate = (TextView) convertView
                        .findViewById(R.id.tvDate);
                viewHolder.tvKind = (TextView) convertView
                        .findViewById(R.id.tvKind);
                viewHolder.tvNumber = (TextView) convertView
                        .findViewById(R.id.tvNumber);
                // tvKind is made visible once, when the view is created. Recycled views keep that
                // visibility.
                viewHolder.tvKind.setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ChipItem item;

            // In reversed order, position p shows item getCount() - p - 1. With 5 items, row 0
            // shows item 4 and row 4 shows item 0.
            if (nListOrder == 0)
                item = (ChipItem) getItem(position);
            else
                item = (ChipItem) getItem(getCount() - position - 1);

            if (item != null) {
                // The row number comes from the display position, so numbering always starts at 1
                // at the top in either order.
                viewHolder.tvUnique.setText(String.valueOf(position + 1));
                viewHolder.tvDate.setText(MESSAGE_DATE_FORMAT.format(new Date(
                        item.chipDate)));
                // The amount shown per row is its chip count times 550 with the currency suffix,
                // the same rate used for the total.
                viewHolder.tvNumber.setText(String.valueOf(item.chipNum * 550)
                        + "\u20ae");

                // kind 0 is labelled "Sticker" and every other value "Theme".
                if (item.kind == 0)
                    viewHolder.tvKind.setText("Sticker");
                else
                    viewHolder.tvKind.setText("Theme");

            }
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end of the list, and getView then leaves the row's text as it
            // was.
            return mUsedList.size() > position ? mUsedList.get(position)
                    : null;
        }

        class ViewHolder {
            TextView tvUnique;
            TextView tvDate;
            TextView tvKind;
            TextView tvNumber;
        }
    }
}
