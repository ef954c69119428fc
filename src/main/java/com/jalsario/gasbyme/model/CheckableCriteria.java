package com.jalsario.gasbyme.model;

/**
 * One brand in the drawer's filter. A new criterion starts checked, so a first start shows every
 * brand.
 */
public class CheckableCriteria {

	private int id;
	private String name;
	private Integer icon;
	private boolean checked = true;

	public CheckableCriteria(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getIcon() {
		return icon;
	}

	public void setIcon(Integer icon) {
		this.icon = icon;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
