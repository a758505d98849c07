/*
 * Binds an incoming image chat message using the library's standard layout. It then puts an error
 * icon at the end of the time label when the message's progress equals Message.ERROR_PROGRESS.
 */
package com.rentevio.smartclass.student.chat.holders;

import android.view.View;

import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.chat.model.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class IncomingImageMessageViewHolder
        extends MessageHolders.IncomingImageMessageViewHolder<Message> {
    public IncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        final int value = message.getProgress();
        if (Message.ERROR_PROGRESS == value) {
            this.time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_chat_message_error, 0);
        } else {
            // Clearing is needed because holders are reused for other messages, and a recycled
            // view would otherwise keep the error icon.
            this.time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
