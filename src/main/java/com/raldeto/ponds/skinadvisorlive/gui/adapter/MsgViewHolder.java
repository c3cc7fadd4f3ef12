/*
 * Binds a chat message's HTML text and shows a separator only where the speaker changes from the
 * previous message. The position checks read the adapter's current list and locate the message
 * with indexOf, so they depend on how messages in that list compare as equal.
 */
package com.raldeto.ponds.skinadvisorlive.gui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatMessage;

import java.util.List;

public class MsgViewHolder extends RecyclerView.ViewHolder {
    ChatAdapter chatAdapter;
    TextView txMens;
    View vSeparator;
    ImageView imResponse;

    public MsgViewHolder(View itemView, ChatAdapter chatAdapter) {
        super(itemView);
        this.chatAdapter = chatAdapter;

        txMens = (TextView) itemView.findViewById(R.id.itchat_txMsg);
        vSeparator = itemView.findViewById(R.id.itchat_separator);
        imResponse=(ImageView)itemView.findViewById(R.id.itchat_imResponse);
    }

    public void bind(ChatMessage item) {
        if (txMens != null) {
            // A null text clears the view rather than leaving text from a recycled message.
            txMens.setText(item.getText() != null ? Html.fromHtml(item.getText()) : null);
        }

        // For user, user, bot, the second user message has no separator and the bot message has
        // one. The first message, or one not found in the list, gets a separator.
        if (isPrevMsgSameUser(item)){
            vSeparator.setVisibility(View.GONE);
        }else{
            vSeparator.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPrevMsgSameUser(ChatMessage item) {
        List<ChatMessage> items = chatAdapter.getItems();
        int pos=items.indexOf (item);
        if (pos>0){
            return items.get(pos-1).isUser() == item.isUser();
        }
        return false;
    }

    /**
     * Package-visible for subclasses; true when the following message comes from the same side.
     */
    boolean isNextMsgSameUser(ChatMessage item) {
        List<ChatMessage> items = chatAdapter.getItems();
        int pos=items.indexOf (item);
        if (pos<items.size()-1){
            return items.get(pos+1).isUser() == item.isUser();
        }
        return false;
    }
}
