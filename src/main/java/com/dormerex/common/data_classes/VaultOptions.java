package com.dormerex.common.data_classes;

/**
 * Public fields describing one option, with no behaviour.
 */
public class VaultOptions {
	public String optionName;
	public int id;
	public int type;
	public boolean showIcon;
}
