package com.fenbevel.ceres.whs;

/**
 * One item of the gateway's device tree: the gateway itself, a camera or a sensor.
 */
public class ItemModel {
	public String id;
	public String bind;
	public String busname;
	public String did;
	public String parent;
	public String fullmodelno;
	public String name;
	public boolean stateOnOff;

	@Override
	public String toString() {
		return "ItemModel{id=" + id + ", bind=" + bind + ", busname=" + busname + ", did=" + did + ", parent=" + parent
				+ ", fullmodelno=" + fullmodelno + ", name=" + name + ", stateOnOff=" + stateOnOff + "}";
	}
}
