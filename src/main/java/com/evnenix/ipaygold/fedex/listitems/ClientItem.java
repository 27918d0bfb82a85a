package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

import java.util.Map;

/**
 * A client. The name is the full name ("first last"); first and last name are its parts before
 * and after the first space. Absent fields are held as "", so getters and getMap never give null.
 */
public class ClientItem extends BaseItem {

	//keys of the server maps
	private static final String KEY_FIRST_NAME = "firstname";
	private static final String KEY_LAST_NAME = "lastname";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_ADDRESS = "street";
	private static final String KEY_CITY = "city";

	private String email;
	private String phone;
	private String address;
	private String city;

	protected ClientItem(ClientItem item) {
		super(item);
		email = item.email;
		phone = item.phone;
		address = item.address;
		city = item.city;
	}

	public ClientItem(String fullName, String id, OnDeleteItemListener listener) {
		this(fullName, id, "", "", "", "");
		deleteListener = listener;
	}

	public ClientItem(String fullName, String id, String email, String phone, String address, String city) {
		layoutId = R.layout.item_client;
		this.name = nonNull(fullName);
		this.id = nonNull(id);
		this.email = nonNull(email);
		this.phone = nonNull(phone);
		this.address = nonNull(address);
		this.city = nonNull(city);
	}

	/**
	 * Reads the keys id, firstname, lastname, email, phone, street and city; the full name is
	 * first and last name joined by a space.
	 */
	public ClientItem(Map<String, ?> map) {
		this((getString(map, KEY_FIRST_NAME) + " " + getString(map, KEY_LAST_NAME)).trim(),
				getString(map, KEY_ID), getString(map, KEY_EMAIL), getString(map, KEY_PHONE),
				getString(map, KEY_ADDRESS), getString(map, KEY_CITY));
	}

	private static String getString(Map<String, ?> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	@Override
	public BaseItem copy() {
		return new ClientItem(this);
	}

	public String getFullName() {
		return name;
	}

	public void setFullName(String fullName) {
		this.name = nonNull(fullName);
	}

	public String getFirstName() {
		int space = name.indexOf(' ');
		return space < 0 ? name : name.substring(0, space);
	}

	public String getLastName() {
		int space = name.indexOf(' ');
		return space < 0 ? "" : name.substring(space + 1);
	}

	public void setId(String id) {
		this.id = nonNull(id);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = nonNull(email);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = nonNull(phone);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = nonNull(address);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = nonNull(city);
	}

	@Override
	public String getSearchableData() {
		// Search text is the name and id joined by one space.
		return getName() + ' ' + getId();
	}

	@Override
	public int getLayoutId() {
		return layoutId;
	}

	@Override
	public Map<String, String> getMap() {
		Map<String, String> ans = super.getMap();
		// Keys match the ones the map constructor reads.
		ans.put(KEY_FIRST_NAME, getFirstName());
		ans.put(KEY_LAST_NAME, getLastName());
		ans.put(KEY_EMAIL, email);
		ans.put(KEY_PHONE, phone);
		ans.put(KEY_ADDRESS, address);
		ans.put(KEY_CITY, city);
		return ans;
	}

}
