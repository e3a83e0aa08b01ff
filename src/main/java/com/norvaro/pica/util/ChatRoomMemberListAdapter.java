/*
 * Feeds a list of chat-room members to an Android list widget. Each row is a ChatRoomMemberView
 * bound with the member's address, nickname, type and status, plus the room-wide providerId and
 * contactName set through setRoomInfo. setItems stores the caller's list reference, so
 * updateItemStatus changes those same item objects and then refreshes the rows.
 */
package com.norvaro.pica.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvaro.pica.R;
import com.norvaro.pica.util.datamodel.ChatRoomMemberItem;
import com.norvaro.pica.views.ChatRoomMemberView;

import java.util.ArrayList;

public class ChatRoomMemberListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChatRoomMemberItem> items;
    private long providerId;
    private String contactName;

    public ChatRoomMemberListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<ChatRoomMemberItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list, as before setItems is called, reports zero rows instead of failing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id follows the position and not the member.
        return position;
    }

    /**
     * Sets the status on the first member whose address matches, then refreshes every row. The
     * items list must already be set, and a matching entry needs a non-null address.
     */
    public void updateItemStatus(String address, int status) {
        for (int i = 0; i < items.size(); i++) {
            ChatRoomMemberItem temp = items.get(i);
            if (temp != null && (temp.address.equals(address))) {
                temp.status = status;
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRoomMemberView rChatRoomMemberView = (ChatRoomMemberView)convertView;

        // Reuses the recycled row when one is passed; otherwise it inflates a new one, which
        // requires context to be an Activity.
        if (rChatRoomMemberView == null) {
            rChatRoomMemberView = (ChatRoomMemberView)((Activity) context).getLayoutInflater().inflate(R.layout.chat_room_member_view, parent, false);
        }

        ChatRoomMemberItem item = items.get(position);
        // A null entry skips binding, so a reused row keeps its previous contents.
        if (item != null) {
            rChatRoomMemberView.bind(item.address, item.nickName, item.type , item.status, providerId, contactName);
        }

        return rChatRoomMemberView;
    }

    /**
     * Room-wide values passed to every bind call. Until this is called, rows get providerId 0 and
     * a null name.
     */
    public void setRoomInfo(long providerId, String name)
    {
        this.providerId = providerId;
        this.contactName = name;
    }
}
