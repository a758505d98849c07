/*
 * Extends the frame format with command-keyed messages registered in a static table from command
 * string to class name. toBytes wraps the message in MsgWrapper, so the JSON carries dataFlow, cmd
 * and the message body as fields. fromBytes looks the command up in the same table, so register
 * must run before a frame with that command arrives, or the result is null.
 */
package com.zenlatec.net.msg;

import android.util.Log;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class Msg2 extends Msg {
	private static final String TAG = "Msg2";
	
	private static final String EMPTY_OBJECT = "{}";
	
	private static final HashMap<String, String> classMap = new HashMap<>();
	
	private static final String KEY_CMD = "cmd";
	private static final String KEY_DATA_FLOW = "dataFlow";
	private static final String KEY_MSG = "msg";
	
	/**
	 * Transient so it stays out of the body JSON; MsgWrapper carries it at the outer level.
	 */
	private transient DataFlow dataFlow;
	
	/**
	 * 注册一个Msg2消息类
	 * @param cmd 消息命令
	 * @param msg 消息类
	 */
	public static void register(String cmd, Class<? extends Msg2> msg) {
		// A repeated command throws, but one class may be registered under two commands; getCmd
		// then returns whichever entry the HashMap iteration meets first.
		if (classMap.containsKey(cmd)) {
			throw new RuntimeException(String.format("重复注册消息[%s]", cmd));
		}
		classMap.put(cmd, msg.getName());
		Log.i(TAG, String.format("注册消息[%s->%s]", cmd, msg.getName()));
	}
	
	/**
	 * Reverse lookup by linear scan; an unregistered class yields null, and so does the wrapper's
	 * cmd.
	 */
	String getCmd() {
		String className = getClass().getName();
		Set<Map.Entry<String, String>> entries = classMap.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			if (entry.getValue().equals(className)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	public DataFlow getDataFlow() {
		return dataFlow;
	}
	
	public void setDataFlow(DataFlow dataFlow) {
		this.dataFlow = dataFlow;
	}
	
	/**
	 * MsgWrapper
	 * <br>消息格式：int json长度 + jsonBytes字节数组 + data
	 */
	@Override
	public byte[] toBytes() {
		try {
            String msgBody = new Gson().toJson(new MsgWrapper(this));
            // getBytes uses the platform default charset.
            byte[] jsonBytes = msgBody.getBytes();
            byte[] msgBytes = new byte[4 + jsonBytes.length + dataLength];
            
			ByteBuffer buffer = ByteBuffer.wrap(msgBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
            // 写入json长度和json内容
			buffer.putInt(jsonBytes.length);
			buffer.put(jsonBytes);
			// 写入data
			if (dataLength > 0) {
				buffer.put(data, dataOffset, dataLength);
			}
			
			return msgBytes;
		} catch (Exception e) {
			Log.e(TAG, "消息序列化出错");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Msg2的反序列化
	 * @param msgBody 消息体
	 * @param msgData 消息数据
	 */
	public static Msg2 fromBytes(JSONObject msgBody, byte[] msgData) {
		try {
			String cmd = msgBody.getString(KEY_CMD);
			String className = classMap.get(cmd);
			if (className != null) {
				String msgJson;
				// isNull is true both for a missing key and for JSON null; either case uses "{}",
				// so Gson builds an instance with default field values.
				if (!msgBody.isNull(KEY_MSG)) {
					msgJson = msgBody.getJSONObject(KEY_MSG).toString();
				} else {	// 消息无数据
					msgJson = EMPTY_OBJECT;
				}
				Msg2 msg = (Msg2) new Gson().fromJson(msgJson, Class.forName(className));
				// msgData is null when the frame had no trailing bytes, giving zero length.
				msg.setData(msgData);
				if (!msgBody.isNull(KEY_DATA_FLOW)) {
					String dataFlow = msgBody.getJSONObject(KEY_DATA_FLOW).toString();
					msg.setDataFlow(new Gson().fromJson(dataFlow, DataFlow.class));
				}
				return msg;
			}
		} catch (Exception e) {
			// A missing cmd key, bad JSON or an unknown class ends here; an unregistered command
			// also falls through to null.
			e.printStackTrace();
			Log.e(TAG, msgBody.toString());
		}
		return null;
	}
	
}
