/*
 * A plain holder of three text values (code, name and country code), each read and written only
 * through its own getter and setter.
 */
package com.mirovo.getset;

public class CountryCodeGetSet {

	private String code;
	private String name;
	private String country_Code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountry_Code() {
		return country_Code;
	}

	public void setCountry_Code(String country_Code) {
		this.country_Code = country_Code;
	}
}
