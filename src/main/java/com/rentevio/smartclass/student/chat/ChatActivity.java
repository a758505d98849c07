/*
 * Shows a chat screen that binds to ChatService and drives a ChatKit message list through the
 * IChatControl it gets back. When the service connects, the activity registers itself as the chat
 * listener and asks the service to connect. The listener's onChatRoomPrepared callback loads the
 * newest page of history, and each scroll toward older items pages further back, using
 * lastLoadedDate as the cursor. Sent texts are added to the list as soon as the control returns
 * them, and received ones arrive through onReceivedMessage. onDestroy clears the listener before
 * unbinding.
 */
package com.rentevio.smartclass.student.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.smartclass.student.BaseActivity;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.chat.holders.IncomingImageMessageViewHolder;
import com.rentevio.smartclass.student.chat.holders.OutcomingImageMessageViewHolder;
import com.rentevio.smartclass.student.chat.model.Message;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.Date;
import java.util.List;

/**
 * 聊天
 */
public class ChatActivity extends BaseActivity implements ServiceConnection, OnChatListener {
    /**
     * 每次加载的数量
     */
    private static final int SIZE_OF_PAGE = 10;

    // 会话服务
    private IChatControl chatRoom;

    /** 发送者ID（本机设备ID） */
    private String senderId;

    private MessagesListAdapter<Message> messagesAdapter;
    private EditText input;
    private MessagesList messagesList;
    private View send;

    /**
     * Enables the send button only while the input holds at least one character; whitespace-only
     * text still enables it, and sendTextMessage then drops it after trimming.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            send.setEnabled(s.length() > 0);
        }
    };

    /**
     * Paging cursor: it starts at the current time so the first request returns the newest
     * messages, then moves back to the creation time of the oldest message loaded so far.
     */
    private Date lastLoadedDate = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_chat);

        // Must be set before initAdapter, because the adapter compares each message's user id with
        // it to pick the outgoing layout.
        senderId = WebAPI.getInstance().getDeviceId();

        // 输入框
        input = findViewById(R.id.input);
        input.addTextChangedListener(textWatcher);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action sends, whatever its actionId or key event; returning true
                // marks the action as handled.
                sendTextMessage();
                return true;
            }
        });
        // 发送按钮
        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
        // Starts disabled because the text watcher only fires on changes, and the input starts
        // empty.
        send.setEnabled(false);
        // 消息列表
        messagesList = findViewById(R.id.messagesList);
        initAdapter();
        // 关闭
        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 绑定服务
        bindService(new Intent(this, ChatService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast works because ChatService returns a binder implementing IChatControl. chatRoom
        // is assigned before setOnChatListener, which calls onChatRoomPrepared at once, so
        // loadHistoryMessages already sees a non-null control.
        chatRoom = (IChatControl) binder;
        chatRoom.setOnChatListener(this);
        chatRoom.connect();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Later sends and history loads become no-ops through their null checks.
        chatRoom = null;
    }

    @Override
    public void onChatRoomPrepared() {
        loadHistoryMessages();
    }

    @Override
    public boolean onReceivedMessage(final Message message) {
        // The adapter is only touched inside the runnable given to handleTaskInForeground.
        // Returning true lets the service mark the message as read.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.addToStart(message, true);
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        input.removeTextChangedListener(textWatcher);
        if (chatRoom != null) {
            chatRoom.setOnChatListener(null);
        }
        unbindService(this);
    }

    private void initAdapter() {
        // Only image messages get custom holders and layouts; other message types keep ChatKit's
        // defaults.
        MessageHolders holders = new MessageHolders()
                .setIncomingImageConfig(
                        IncomingImageMessageViewHolder.class,
                        R.layout.item_custom_incoming_image_message)
                .setOutcomingImageConfig(
                        OutcomingImageMessageViewHolder.class,
                        R.layout.item_custom_outcoming_image_message);
        messagesAdapter = new MessagesListAdapter<>(senderId, holders, new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
                // Glide scales each image to fit inside its view and shows the error drawable when
                // the load fails.
                RequestOptions requestOptions = new RequestOptions()
                        .centerInside()
                        .error(R.drawable.ic_load_image_error);
                Glide.with(imageView.getContext())
                        .load(url)
                        .apply(requestOptions)
                        .into(imageView);
            }
        });
        messagesAdapter.setLoadMoreListener(new MessagesListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                handleTaskInForeground(new Runnable() {
                    @Override
                    public void run() {
                        loadHistoryMessages();
                    }
                });
            }
        });
        messagesAdapter.setOnMessageViewClickListener(new MessagesListAdapter.OnMessageViewClickListener<Message>() {
            @Override
            public void onMessageViewClick(View view, Message message) {
                // Only messages with an image URL open the photo viewer, with a one-item array
                // starting at index 0.
                if (message.getImageUrl() != null) {
                    FileManager.openPhotos(view.getContext(), new String[]{message.getImageUrl()}, 0);
                }
            }
        });
        messagesList.setAdapter(messagesAdapter);
    }

    /**
     * 加载历史消息
     */
    private void loadHistoryMessages() {
        // Before the service is bound, this does nothing, and the cursor stays where it was.
        if (chatRoom != null) {
            // Returns up to SIZE_OF_PAGE messages older than the cursor, oldest first. With stored
            // times t1..t25 and the cursor at now, it gets t16..t25 and the cursor becomes t16.
            // The next call gets t6..t15, then t1..t5, then an empty list.
            List<Message> list = chatRoom.getHistoryMessages(lastLoadedDate, SIZE_OF_PAGE);
            if (list.size() > 0) {
                lastLoadedDate = list.get(0).getCreatedAt();
                // The page is oldest-first, and true has the adapter reverse it so older items go
                // toward the end of a newest-first list.
                messagesAdapter.addToEnd(list, true);
            }
        }
    }

    /**
     * 发送文本消息
     */
    private void sendTextMessage() {
        if (chatRoom != null) {
            // Blank input returns without clearing the field. On a null result the text stays in
            // the input so it can be sent again.
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            Message message = chatRoom.sendTextMessage(text);
            if (message != null) {
                messagesAdapter.addToStart(message, true);
                input.setText("");
            } else {
                Toast.makeText(this, R.string.rentevio__chat_offline, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
