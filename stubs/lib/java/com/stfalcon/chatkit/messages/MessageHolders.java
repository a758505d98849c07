// Replacement for the chat UI library com.stfalcon.chatkit (no registry serves it), written from
// this project's callers: chooses and creates the row holders. Text rows are built in code; image
// rows use the app's layouts, whose views are found by the id names "image" (ImageView) and
// "messageTime" (TextView) in the app's package, as this library has no resources of its own.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolders {
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_IMAGE = 2;

    private Class<? extends BaseMessageViewHolder> incomingImageHolder;
    private int incomingImageLayout;
    private Class<? extends BaseMessageViewHolder> outcomingImageHolder;
    private int outcomingImageLayout;

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        incomingImageHolder = holder;
        incomingImageLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        outcomingImageHolder = holder;
        outcomingImageLayout = layout;
        return this;
    }

    /** Positive for incoming rows, negative for outgoing ones (the sender is senderId). */
    int getViewType(IMessage message, String senderId) {
        boolean outgoing = senderId != null && message.getUser() != null && senderId.equals(message.getUser().getId());
        // When no image holder is set for the message's side, an image message is shown as a text
        // row in this stub, whereas the library falls back to its own default image holders and
        // layouts.
        boolean image = message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null
                && (outgoing ? outcomingImageHolder : incomingImageHolder) != null;
        int type = image ? VIEW_TYPE_IMAGE : VIEW_TYPE_TEXT;
        return outgoing ? -type : type;
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType) {
        boolean outgoing = viewType < 0;
        if (Math.abs(viewType) == VIEW_TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(outgoing ? outcomingImageLayout : incomingImageLayout, parent, false);
            try {
                // Only a public constructor taking (View, Object) is looked up here, while the
                // library also accepts a holder that has just a (View) constructor.
                return (outgoing ? outcomingImageHolder : incomingImageHolder).getConstructor(View.class, Object.class).newInstance(view, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("holder needs a public (View, Object) constructor", e);
            }
        }
        return new TextMessageViewHolder(textRow(parent.getContext(), outgoing));
    }

    private static View textRow(Context context, boolean outgoing) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(outgoing ? Gravity.END : Gravity.START);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setVisibility(outgoing ? View.GONE : View.VISIBLE);
        row.addView(name, new LinearLayout.LayoutParams(wrap, wrap));
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(outgoing ? 0xFFFFFFFF : 0xFF212121);
        text.setPadding(pad * 2, pad, pad * 2, pad);
        text.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 3 / 4);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(outgoing ? 0xFF1E88E5 : 0xFFE0E0E0);
        bubble.setCornerRadius(pad * 2);
        text.setBackground(bubble);
        row.addView(text, new LinearLayout.LayoutParams(wrap, wrap));
        TextView time = new TextView(context);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        row.addView(time, new LinearLayout.LayoutParams(wrap, wrap));
        return row;
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected final Object payload;
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);

        /** A view of the app's layout, by the name of its id; null when there is none. */
        @SuppressWarnings("unchecked")
        protected <V extends View> V findViewByName(String name) {
            Context context = itemView.getContext();
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            return id == 0 ? null : (V) itemView.findViewById(id);
        }

        protected static String formatTime(Date date) {
            return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
    }

    /** An image row: the image through the adapter's ImageLoader, and the time. */
    public abstract static class BaseImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected final ImageView image;
        protected final TextView time;

        public BaseImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = findViewByName("image");
            time = findViewByName("messageTime");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), payload);
            }
            if (time != null) {
                time.setText(formatTime(message.getCreatedAt()));
            }
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseImageMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    /** A text row built by textRow: sender name (incoming only), bubble, time. */
    static class TextMessageViewHolder extends BaseMessageViewHolder<IMessage> {
        private final TextView name;
        private final TextView text;
        private final TextView time;

        TextMessageViewHolder(View itemView) {
            super(itemView, null);
            ViewGroup row = (ViewGroup) itemView;
            name = (TextView) row.getChildAt(0);
            text = (TextView) row.getChildAt(1);
            time = (TextView) row.getChildAt(2);
        }

        @Override
        public void onBind(IMessage message) {
            name.setText(message.getUser() != null ? message.getUser().getName() : null);
            text.setText(message.getText());
            time.setText(formatTime(message.getCreatedAt()));
        }
    }
}
