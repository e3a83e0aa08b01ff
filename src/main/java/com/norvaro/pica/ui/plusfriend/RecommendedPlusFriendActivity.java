package com.norvaro.pica.ui.plusfriend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;
import com.norvaro.pica.views.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * PICA Stars: the recommended stars (a tap hands the star to PlusFriendProfileActivity), the
 * followed stars and their messages as tabbed pages; the last two pages run themselves.
 */
public class RecommendedPlusFriendActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommended_plus_friend_activity);
		setActionBarTitle(getString(R.string.more_plus_friend_btn_text));

		final String[] titles = {getString(R.string.item_store_recommended), getString(R.string.friend_list_plus_friend_name_text),
				getString(R.string.plus_friend_tab_messages)};
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new RecommendedListFragment() : position == 1 ? new PlusFriendListFragment()
						: new PlusFriendMessagesFragment();
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
	}

	/** The stars of getpicastarlist.php; a tap opens the star's profile. */
	public static class RecommendedListFragment extends Fragment {
		private ArrayAdapter<PlusFriendItem> mAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.plus_friend_list_fragment, container, false);
			ListView listView = (ListView) view.findViewById(R.id.listView);
			listView.setEmptyView(view.findViewById(R.id.txtEmpty));
			mAdapter = new ArrayAdapter<PlusFriendItem>(getActivity(), 0) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = convertView != null ? convertView
							: LayoutInflater.from(getContext()).inflate(R.layout.plusfriend_list_item_view, parent, false);
					PlusFriendItem item = getItem(position);
					((TextView) row.findViewById(R.id.txtName)).setText(item.display_name);
					((TextView) row.findViewById(R.id.txtStatusMsg)).setText(item.status_message);
					ImageLoader.getInstance().displayImage(item.userid, (ImageView) row.findViewById(R.id.imgProfileImage),
							ImApp.getInstance().pica_star_avatar_options);
					return row;
				}
			};
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					PlusFriendProfileActivity.plusFriendItem = mAdapter.getItem(position);
					startActivity(new Intent(getActivity(), PlusFriendProfileActivity.class));
				}
			});
			new AsyncTask<String, Void, List<PlusFriendItem>>() {
				@Override
				protected List<PlusFriendItem> doInBackground(String... apiKey) {
					return loadStars(apiKey[0]);
				}

				@Override
				protected void onPostExecute(List<PlusFriendItem> stars) {
					if (mAdapter != null) {
						mAdapter.addAll(stars);
					}
				}
			}.execute(ImApp.getInstance().api_key);
			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mAdapter = null;
		}

		/** The stars the web API recommends; empty when it fails. */
		static List<PlusFriendItem> loadStars(String apiKey) {
			List<PlusFriendItem> stars = new ArrayList<PlusFriendItem>();
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(GlobalConstrants.GET_PICA_STAR_LIST_URL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("apikey", apiKey));
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				String xml = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
				NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("record");
				for (int i = 0; i < records.getLength(); i++) {
					Element record = (Element) records.item(i);
					PlusFriendItem item = new PlusFriendItem();
					item.id = text(record, "id");
					item.userid = text(record, "userid");
					item.display_name = text(record, "display_name");
					item.status_message = text(record, "status_message");
					item.induce_message = text(record, "induce_message");
					item.isFriend = "1".equals(text(record, "isfriend"));
					stars.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return stars;
		}

		private static String text(Element record, String tag) {
			NodeList nodes = record.getElementsByTagName(tag);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
		}
	}
}
