/*
 * Describes one network node (name, address, port and line type) as a SupportRuleList item, filled
 * either from a comma-separated text line or from a Data.NodeInfo message and turned back into
 * one. It matches no package and has no label.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

public class NodeInfo implements SupportRuleList.DataItem {

	private String name;
	private String ip;
	private String port;
	private int lineType;

	@Override
	public String getPackageName() {
		// The address stands in as the item's identifier wherever a package name is asked for.
		return this.ip;
	}

	@Override
	public boolean hasPackageRegex() {
		return false;
	}

	@Override
	public boolean matchesPackage(String packageName) {
		return false;
	}
	
	@Override
	public String getAppLabel() {
		return null;
	}

	@Override
	public boolean parse(String line) {
		boolean result = false;
		String[] values = line.split(",");
		if (values.length >= 4) {
			setName(values[0]);
			setAddress(values[1]);
			setPort(values[2]);
			try {
				setLineType(Integer.parseInt(values[3]));
				result = true;
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return this.ip;
	}

	public void setAddress(String address) {
		this.ip = address;
	}

	public void fromProto(Data.NodeInfo node) {
		this.name = node.getName();
		this.ip = node.getIp();
		this.port = node.getPort();
		this.lineType = node.getLinetype();
	}

	public Data.NodeInfo toProto() {
		Data.NodeInfo.Builder builder = Data.NodeInfo.newBuilder();
		// Protobuf builders throw NullPointerException on null strings, so ip, name and port must
		// all be set before calling this.
		builder.setIp(this.ip);
		builder.setName(this.name);
		builder.setLinetype(this.lineType);
		builder.setPort(this.port);
		return builder.build();
	}

}
