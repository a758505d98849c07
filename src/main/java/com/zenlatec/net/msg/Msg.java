/*
 * Frames messages for the network as a 4-byte little-endian JSON length, then the JSON bytes, then
 * the raw payload slice. The payload is described by data, dataOffset and dataLength. A Msg
 * frame's JSON holds the concrete class name plus the Gson form of the object as a string.
 * fromBytes reads the length and parses the JSON. With a class name, it loads that class and
 * rebuilds the object; without one, it passes the JSON and trailing bytes to Msg2.fromBytes.
 * Errors are logged and turn into null.
 */
package com.zenlatec.net.msg;

import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public abstract class Msg {
	private static final String TAG = "Msg";
	
	private static final String KEY_CLASS_NAME = "className";
	private static final String KEY_MSG = "msgJson";
	
	/** 消息持有的用于网络发送数据，它在序列化的时候会自动被添加到消息尾部 */
	public transient byte[] data;
	
	/** {@link #data}的偏移量 */
	public transient int dataOffset;
	/** {@link #data}的长度 */
	public transient int dataLength;
	
	/** 消息持有的临时数据，它不会被序列化到网络中 */
	public transient Object temp;
	
	public Msg() {
		this((byte[])null);
	}
	
	public Msg(byte[] data) {
		setData(data);
	}
	
	/**
	 * 向消息添加网络传输数据，实际是调用{@link #setBuffer(byte[], int, int)}
	 * @param data 数据
	 */
	public void setData(byte[] data) {
		if (data != null) {
			setBuffer(data, 0, data.length);
		} else {
			// A null array gives length 0, so toBytes appends nothing.
			setBuffer(null, 0, 0);
		}
	}
	
	/**
	 * 向消息添加网络传输数据
	 * @param data 字节缓冲区
	 * @param offset 字节缓冲区偏移量
	 * @param length 字节缓冲区长度
	 */
	public void setBuffer(byte[] data, int offset, int length) {
		// Stores the caller's array reference without copying, so later writes to that array show
		// up in the sent bytes.
		this.data = data;
		dataOffset = offset;
		dataLength = length;
	}
	
	/**
	 * 消息序列化，返回可用于网络传输的字节数组
	 * <br>消息格式：int json长度 + jsonBytes字节数组 + data
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		OutputStreamWriter osw = null;
		JsonWriter jsonWriter = null;
		
		byte[] msgBytes = null;
		try {
			baos = new ByteArrayOutputStream();
			osw = new OutputStreamWriter(baos, "utf-8");
			jsonWriter = new JsonWriter(osw);
			jsonWriter.beginObject();
			jsonWriter.name(KEY_CLASS_NAME).value(getClass().getName());
			// The Gson output is written as a JSON string value, so it is escaped inside the outer
			// object rather than nested as an object.
			jsonWriter.name(KEY_MSG).value(new Gson().toJson(this));
			jsonWriter.endObject();
			jsonWriter.flush();
			
			byte[] jsonBytes = baos.toByteArray();
			
			// For example, 20 JSON bytes plus a 5-byte payload gives 4 + 20 + 5 = 29 bytes.
			msgBytes = new byte[4 + jsonBytes.length + dataLength];
			ByteBuffer buffer = ByteBuffer.wrap(msgBytes);
			// fromBytes reads the length with the same byte order.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// 写入json长度和json内容
			buffer.putInt(jsonBytes.length);
			buffer.put(jsonBytes);
			// 写入data
			if (dataLength > 0) {
				// A slice that exceeds the array throws IndexOutOfBoundsException, which the catch
				// below turns into a null result.
				buffer.put(data, dataOffset, dataLength);
			}
		} catch (Exception e) {
			Log.e(TAG, "消息序列化出错");
			e.printStackTrace();
			msgBytes = null;
		} finally {
			close(jsonWriter);
			close(osw);
			close(baos);
		}
		return msgBytes;
	}
	
	/**
	 * 消息反序列化
	 * <br>消息格式：int json长度 + jsonBytes字节数组 + data
	 * @param datas 数据
	 * @param offset 偏移量
	 * @param length 长度
	 * @return Msg 实例
	 */
	public static Msg fromBytes(byte[] datas, int offset, int length) {
		// wrap does not slice the array, so positions stay absolute indexes into datas, and the
		// limit is offset + length.
		ByteBuffer buffer = ByteBuffer.wrap(datas, offset, length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int jsonLen = buffer.getInt();
		if (jsonLen > 0) {		
			try {
				// position() is now offset + 4; for offset 10, the JSON starts at index 14 of
				// datas.
				String jsonStr = new String(datas, buffer.position(), jsonLen);
				JSONObject json = new JSONObject(jsonStr);
				if (json.has(KEY_CLASS_NAME)) {	// Msg
					String className = json.getString(KEY_CLASS_NAME);
					// The class is loaded without initializing it; asSubclass throws
					// ClassCastException for non-Msg classes, which is caught and yields null.
					Class<? extends Msg> msgClass = Class.forName(className, false, Msg.class.getClassLoader())
							.asSubclass(Msg.class);
					Msg msg = new Gson().fromJson(json.getString(KEY_MSG), msgClass);
					
					((Buffer) buffer).position(buffer.position() + jsonLen);
					if (buffer.hasRemaining()) {	// data
						// The payload is copied, so the message does not share the caller's array.
						byte[] msgData = new byte[buffer.remaining()];
						buffer.get(msgData);
						msg.setData(msgData);
					}
					
					return msg;
				} else {	// Msg2
					byte[] msgData = null;
					((Buffer) buffer).position(buffer.position() + jsonLen);
					if (buffer.hasRemaining()) {	// data
						msgData = new byte[buffer.remaining()];
						buffer.get(msgData);
					}
					return Msg2.fromBytes(json, msgData);
				}
			} catch (Exception e) {
				Log.e(TAG, "消息反序列化出错");
				e.printStackTrace();
			}
		} else {
			// A non-positive length falls here, and the raw bytes are logged as text only when
			// offset and length fit inside the array.
			if (offset >= 0 && length > 0 && (offset + length) <= datas.length) {
				Log.e(TAG, new String(datas, offset, length));
			} else {
				Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d", datas.length, offset, length));
			}
		}
		return null;
	}
	
	
	
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
