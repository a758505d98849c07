/*
 * Message carrying a vote's options, limits and content URLs; options implement Parcelable so an
 * Option array can travel in a Bundle or Intent extras.
 */
package com.rentevio.meeting.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlatec.net.msg.Msg2;

/**
 * Registered as "vote-start"; the fields match VoteActivity's extras.
 */
public class MsgVoteStart extends Msg2 {
    public Option[] options;
    /**
     * 最多可选项数
     */
    public int maxVoteCount;
    /**
     * vote, election 或 yesno
     */
    public String type;
    /**
     * image 或 html
     */
    public String contentType;
    public String[] contentUrls;

    public static class Option implements Parcelable {
        /**
         * 选项标签
         */
        public String tag;
        /**
         * 选项内容
         */
        public String content;

        /** 反序列化时使用 */
        public Option() {
        }

        private Option(Parcel src) {
            // Reads the fields in the same order writeToParcel writes them; changing one order
            // without the other mixes up tag and content.
            tag = src.readString();
            content = src.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tag);
            dest.writeString(content);
        }

        @Override
        public int describeContents() {
            // 0: the parcel holds no file descriptors.
            return 0;
        }

        /**
         * Required by Parcelable to rebuild options, and arrays of them, from a Parcel.
         */
        public static final Creator<Option> CREATOR = new Creator<Option>() {
            @Override
            public Option createFromParcel(Parcel source) {
                return new Option(source);
            }

            @Override
            public Option[] newArray(int size) {
                return new Option[size];
            }
        };
    }
}
