package com.renledex.model;

public class StatusMessage {
	/**
	 * The limit as text, in the replies that the limit getters read.
	 */
	private String detail;

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
