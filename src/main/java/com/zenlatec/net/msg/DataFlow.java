/*
 * Carries routing data for a message: the sender, a delivery Policy, the target groups and an
 * optional list of types. The policy is stored as its ordinal int, and getPolicy and toString map
 * it back through Policy.values(). Gson fills instances through the private no-argument
 * constructor.
 */
package com.zenlatec.net.msg;

import java.util.Arrays;

public final class DataFlow {
	private String source;
	
	/**
	 * Because this is an ordinal, reordering or inserting Policy constants changes the meaning of
	 * values already serialized, and an out-of-range number throws ArrayIndexOutOfBoundsException
	 * in getPolicy.
	 */
	private int policy;
	private String[] dest;
	private String[] types;
	
	/** 反序列化时使用 */
	private DataFlow() {}
	
	public DataFlow(String source, Policy policy, String[] groups, String[] types) {
		this.source = source;
		// A null policy throws NullPointerException here.
		this.policy = policy.ordinal();
		this.dest = groups;
		this.types = types;
	}
	
	public DataFlow(String source, Policy policy, String[] groups) {
		this(source, policy, groups, null);
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSource() {
		return source;
	}
	
	public Policy getPolicy() {
		return Policy.values()[policy];
	}

	public String[] getDest() {
		return dest;
	}

	public String[] getTypes() {
		return types;
	}
	
	@Override
	public String toString() {
		// The types array is not printed.
		return String.format("source=%s\npolicy=%s\ndest=%s",
				source, Policy.values()[policy], (dest != null ? Arrays.asList(dest).toString() : "null"));
	}
	
	public enum Policy
	{
		/** 发送给服务器程序 */
		ToServer,
		/** 转发给单个目标 */
		ToTarget,
		/** 转发给多个目标 */
		ToGroup,
		/** 转发给整个组 */
		ToAll;
	}
	
}
