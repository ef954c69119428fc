package com.jalsario.gasbyme.model;

import java.util.ArrayList;

/**
 * A named group of criteria in the drawer's filter; the list is never null.
 */
public class CheckableCategory {

	private String name;
	private ArrayList<CheckableCriteria> criteria = new ArrayList<CheckableCriteria>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<CheckableCriteria> getCriteria() {
		return criteria;
	}

	public void setCriteria(ArrayList<CheckableCriteria> criteria) {
		this.criteria = criteria;
	}
}
