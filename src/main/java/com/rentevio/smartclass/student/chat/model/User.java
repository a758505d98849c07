/*
 * An immutable chat participant handed to the ChatKit UI through IUser. The id, name and avatar
 * are returned exactly as given to the constructor, nulls included.
 */
package com.rentevio.smartclass.student.chat.model;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * 聊天用户
 */
public class User implements IUser {

    private final String id;
    private final String name;
    private final String avatar;

    public User(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
