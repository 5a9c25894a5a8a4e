// Stand-in for the AdWhirl SDK's ad targeting: the values are ignored, as no ads are fetched.
package com.adwhirl;

public class AdWhirlTargeting {

	public enum Gender { MALE, FEMALE }

	public static void setAge(int age) {
	}

	public static void setGender(Gender gender) {
	}

	public static void setTestMode(boolean testMode) {
	}

	public static void setKeywords(String keywords) {
	}

	public static void setPostalCode(String postalCode) {
	}
}
