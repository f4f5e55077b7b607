/*
 * Holds the current user's name, email, hashed password and image URL behind one shared instance.
 */
package me.twig.twigme.util;

public class Person {
	/**
	 * The fields are static, so every Person object, not only the one from getInstance(), reads
	 * and writes the same values. Each field is null until its setter runs.
	 */
	private static String username;
	private static String hashedPassword;
	private static String useremail;
	private static String imgurl;
	private final static Person holder = new Person();

	public static Person getInstance() {
		return holder;
	}

	public String getUsername() {
		return username;
	}

	public String getUseremail() {
		return useremail;
	}

	public String getHashedPassword() {
		return hashedPassword;
	}

	public String getImgurl() {
		return imgurl;
	}
	
	public void setUseremail(String inputuseremail) {
		useremail = inputuseremail;
	}
	
	

	public void setUsername(String inputusername) {
		username = inputusername;
	}

	public void setUserHashedPassword(String inputhashedPassword) {
		hashedPassword = inputhashedPassword;
	}

	public void setImgurl(String inputimgurl) {
		imgurl = inputimgurl;
	}
	
	
}
