// Stand-in for the InMobi SDK's ad request: the targeting values are ignored.
package com.inmobi.androidsdk;

public class IMAdRequest {

	public enum ErrorCode { NO_FILL }

	public enum GenderType { MALE, FEMALE }

	public void setTestMode(boolean testMode) {
	}

	public void setAge(int age) {
	}

	public void setGender(GenderType gender) {
	}
}
